/*
 * Reads pass-through tags from an incoming servlet request's headers; writing is a no-op that
 * returns the request unchanged.
 */
package com.dortemex.polaris.plugin.rpc.context.tags;

import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 从http request的header中，获取tag
 */
public class HttpServerHeaderTags extends AbstractHeaderTags<HttpServletRequest> {
    public static final HttpServerHeaderTags INSTANCE = new HttpServerHeaderTags();

    @Override
    public Map<String, Object> extractTags(HttpServletRequest serverHttpRequest) {
        List<String> passThoughTags = passthoughIncludeKeys();
        Map<String,Object> tags = new HashMap<>();
        for (String key : passThoughTags) {
            Enumeration<String> values = serverHttpRequest.getHeaders(key.toLowerCase());
            if(null == values){
                values = serverHttpRequest.getHeaders(key.toUpperCase());
            }
            // Only the first value of a repeated header is taken, unlike the Feign client variant,
            // which keeps the last.
            if(values != null && values.hasMoreElements()) {
                String tagValue = values.nextElement();
                if (tagValue != null) {
                    tags.put(key, tagValue);
                }
            }
        }
        return tags;
    }

    @Override
    public HttpServletRequest injectTags(HttpServletRequest serverHttpRequest, Map<String, Object> carryItems) {
        // No tags are written here, and carryItems is ignored.
        return serverHttpRequest;
    }
}
