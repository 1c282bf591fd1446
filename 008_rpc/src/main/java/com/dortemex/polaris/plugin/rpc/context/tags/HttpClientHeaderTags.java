/*
 * Reads and writes pass-through tags on an Apache HttpClient HttpRequest. extractTags takes the
 * first header under the lower-case, else upper-case, spelling of each included key. injectTags
 * adds headers for filtered tags not already present, then the consumer app and agent id headers,
 * changing the request in place.
 */
package com.dortemex.polaris.plugin.rpc.context.tags;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;

public class HttpClientHeaderTags extends AbstractHeaderTags<HttpRequest> {
    public static final HttpClientHeaderTags INSTANCE = new HttpClientHeaderTags();

    @Override
    public Map<String, Object> extractTags(HttpRequest request) {
        List<String> passThoughTags = passthoughIncludeKeys();
        Map<String,Object> tags = new HashMap<>();
        for (String key : passThoughTags) {
            // Only the first matching header is used; later headers with the same name are
            // ignored.
            Header header =  null != request.getFirstHeader(key.toLowerCase()) ? request.getFirstHeader(key.toLowerCase()) : request.getFirstHeader(key.toUpperCase());
            if(header != null){
                HeaderElement[] elements = header.getElements();
                // The last parsed element is kept, e.g. a value "a, b" yields "b"; an empty value
                // has none and adds no tag.
                String tagValue = elements.length > 0 ? String.valueOf(elements[elements.length - 1]) : null;
                if (tagValue != null) {
                    tags.put(key, tagValue);
                }
            }
        }
        return tags;
    }

    @Override
    public HttpRequest injectTags(HttpRequest request, Map<String, Object> carryItems) {
        // If filtering leaves no tags, the request is returned untouched, without the consumer app
        // and agent headers.
        Map<String, Object> tags = stopPassThroughTags(carryItems);
        if (tags == null || tags.size() == 0) {
            return request;
        }
        List<String> stopPassThoughTags = passthoughExcludeKeys();
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            String key = entry.getKey();
            if(stopPassThoughTags.contains(key)){
                continue;
            }
            String lowerCase = key.toLowerCase();
            // An existing header under the lower-case, upper-case or exact spelling blocks the
            // tag, so a value the caller already set is never duplicated or replaced.
            Object lowerCaseValue = request.getFirstHeader(lowerCase);
            if(lowerCaseValue != null){
                continue;
            }
            String upperCase = key.toUpperCase();
            Object upperCaseValue = request.getFirstHeader(upperCase);
            if(upperCaseValue != null){
                continue;
            }
            Object value = request.getFirstHeader(key);
            if(value != null){
                continue;
            }
            request.addHeader(key, String.valueOf(entry.getValue()));
        }


        //appId
        String appId = PolarisAgentConfig.INSTANCE.getAppId();
        // addHeader appends rather than replaces, unlike the Feign variant, which overwrites these
        // two keys.
        request.addHeader("x-polaris-consumer-app", appId);

        //agentId
        String addr = PolarisAgentConfig.INSTANCE.getAgentId();
        request.addHeader("x-polaris-consumer-addr", addr);

        // The same object that came in is returned, already modified.
        return request;
    }
}
