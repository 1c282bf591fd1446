/*
 * Exchanges pass-through tags with the Orion tracer rather than with a request object. extractTags
 * reads included keys from the tracer, and injectTags writes filtered tags into it. The target
 * argument is never read, and injectTags returns it unchanged.
 */
package com.dortemex.polaris.plugin.rpc.context.tags;

import com.dortemex.orion.OrionTracerFactory;
import com.dortemex.orion.api.context.OrionTracer;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrionContextTags extends AbstractHeaderTags<Object> {

    protected final OrionTracer orionTracer = OrionTracerFactory.getTracer();

    public static final OrionContextTags INSTANCE = new OrionContextTags();

    @Override
    public Map<String, Object> extractTags(Object target) {
        List<String> passThoughTags = passthoughIncludeKeys();
        Map<String,Object> tags = new HashMap<>();
        for (String key : passThoughTags) {
            // injectTags stores keys lower-cased, so the first lookup is the one that finds them.
            String value = null != orionTracer.get(key.toLowerCase()) ? orionTracer.get(key.toLowerCase()) : orionTracer.get(key.toUpperCase());
            if(value != null){
                tags.put(key, value);
            }
        }
        return tags;
    }

    @Override
    public Object injectTags(Object target, Map<String, Object> carryItems) {
        Map<String, Object> tags = stopPassThroughTags(carryItems);
        if (tags == null || tags.size() == 0) {
            return target;
        }
        List<String> stopPassThoughTags = passthoughExcludeKeys();
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            String key = entry.getKey();
            if(stopPassThoughTags.contains(key)){
                continue;
            }
            // The value is read from carryItems, not from the filtered map, and null values are
            // skipped rather than written.
            Object value = carryItems.get(key);
            if(value != null){
                // Keys are lower-cased, so "RequestID" is stored as "requestid", and the value is
                // stored in its string form.
                orionTracer.put(key.toLowerCase(), String.valueOf(value));
            }
        }
        return target;
    }


}
