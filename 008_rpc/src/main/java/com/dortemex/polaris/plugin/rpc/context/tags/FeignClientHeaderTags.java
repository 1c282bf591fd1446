/*
 * Reads and writes pass-through tags on a Feign Request's headers. extractTags looks up each
 * included key in lower case, then upper case. injectTags copies the headers, adds the filtered
 * tags plus consumer app and agent id headers, and builds a new Request from the copy.
 */
package com.dortemex.polaris.plugin.rpc.context.tags;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import feign.Request;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从http request的header中，获取tag
 */
public class FeignClientHeaderTags extends AbstractHeaderTags<Request> {
    public static final FeignClientHeaderTags INSTANCE = new FeignClientHeaderTags();

    @Override
    public Map<String, Object> extractTags(Request request) {
        List<String> passThoughTags = passthoughIncludeKeys();
        Map<String,Object> tags = new HashMap<>();
        for (String key : passThoughTags) {
            // Only the all-lower and all-upper spellings are tried, unlike the Dubbo tags, which
            // also try the key as configured.
            Collection<String> values = request.headers().get(key.toLowerCase());
            if(values == null || values.size() == 0) {
                values = request.headers().get(key.toUpperCase());
            }
            if(values != null && values.size() > 0) {
                Object[] objects = values.toArray();
                // With several values, the last one wins; for example, ["a", "b"] gives "b".
                String tagValue = String.valueOf(objects[values.size() - 1]);
                if (tagValue != null) {
                    tags.put(key, tagValue);
                }
            }
        }
        return tags;
    }

    @Override
    public Request injectTags(Request request, Map<String, Object> carryItems) {
        Map<String, Object> tags = stopPassThroughTags(carryItems);
        // If nothing is left after filtering, the original request is returned, and no consumer
        // app or agent headers are added either.
        if (tags == null || tags.size() == 0) {
            return request;
        }
        List<String> stopPassThoughTags = passthoughExcludeKeys();
        Map<String, Collection<String>> headers = request.headers();
        Map<String, Collection<String>> result = new LinkedHashMap<>(headers.size());
        result.putAll(headers);
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            String key = entry.getKey();
            if(stopPassThoughTags.contains(key)){
                continue;
            }
            String lowerCase = key.toLowerCase();
            Object lowerCaseValue = headers.get(lowerCase);
            // A header already present under the lower-case, upper-case or exact spelling is kept
            // as sent, and the tag never overrides it.
            if(lowerCaseValue != null){
                continue;
            }
            String upperCase = key.toUpperCase();
            Object upperCaseValue = headers.get(upperCase);
            if(upperCaseValue != null){
                continue;
            }
            Object value = headers.get(key);
            if(value != null){
                continue;
            }
            result.put(key, Collections.singletonList(String.valueOf(entry.getValue())));
        }

        //appId
        String appId = PolarisAgentConfig.INSTANCE.getAppId();
        // Unlike the tag headers, these two always replace any existing value under the same key.
        result.put("x-polaris-consumer-app", Collections.singletonList(appId));
        //agentId
        String addr = PolarisAgentConfig.INSTANCE.getAgentId();
        result.put("x-polaris-consumer-addr", Collections.singletonList(addr));

        // A new Request is built because the changes exist only in result, so callers must use the
        // returned object.
        return Request.create(request.method(), request.url(), result, request.body(), request.charset());
    }


}
