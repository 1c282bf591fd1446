/*
 * Builds the trace context maps carried over RPC. RPCContext reads incoming tags, preferring the
 * Orion tracer and falling back to the request's headers. RPCCall merges span-context and caller
 * tags and writes them to both the request and the Orion tracer.
 */
package com.dortemex.polaris.plugin.rpc.advice.utils;

import com.dianping.cat.Cat;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.context.tags.Tags;
import com.dortemex.polaris.plugin.config.GlobalConfig;
import com.dortemex.polaris.plugin.rpc.context.tags.OrionContextTags;

import java.util.HashMap;
import java.util.Map;

/**
 * for orion 兼容
 */
public class RPCHelper {
  public static <T> Map<String, Object> RPCContext(Tags<T> injector, T request) {
    Map<String, Object> map = new HashMap<>();
    try {
      if (GlobalConfig.existOrion()) {
        //1、尝试注入orion上下文(cat)
        map = OrionContextTags.INSTANCE.extractTags(request);
        // If any of the three ids is missing, the Orion result is discarded whole and replaced by
        // the injector's tags; the two are not merged.
        if (null == map.get("x-polaris-cat-message-id")
            || null == map.get("x-polaris-cat-parent-id")
            || null == map.get("x-polaris-cat-root-id")) {
          //2、如果读orion的结果有空，使用header上下文(cat)补
          map = injector.extractTags(request);
        }

        return map;
      }
    } catch (Exception e) {
      // A failure in either extraction is logged, and the injector is read again below.
      Cat.logError(e);
    }
    //如果由于异常导致进入catch，或者不存在orion，以header为准
    //3、尝试注入header上下文(cat)
    return injector.extractTags(request);
  }


  /**
   * Order matters here: caller tags overwrite same-keyed context entries before initRpcConsumerMap
   * runs, and the map it returns, not the original, is what gets injected and returned.
   */
  public static <T> Map<String, Object> RPCCall(Tags<T> injector, T request, SpanContext context,
      Map<String, Object> tags) {
    //1、global to header
    Map<String, Object> extract = context.extract();
    //2、 constructor to header
    extract.putAll(tags);
    //3、 generate root message
    extract = context.initRpcConsumerMap(extract);
    //4、 header to request
    injector.injectTags(request, extract);
    //5、 to orion
    OrionContextTags.INSTANCE.injectTags(request, extract);
    return extract;
  }

  public static <T> Map<String, Object> RPCResponse(T response, SpanContext context,
      Map<String, Object> tags) {
    //1、global to header
    return context.extract();
  }
}
