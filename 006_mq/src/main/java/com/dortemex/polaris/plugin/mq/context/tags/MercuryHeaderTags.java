/*
 * Carries trace headers across Mercury messages through the message's inner properties map.
 * injectTags writes carried items under upper-case keys, and extractTags removes each listed key
 * from the map and returns it under its listed spelling. A single shared INSTANCE holds the
 * include list that the private constructor fills.
 */
package com.dortemex.polaris.plugin.mq.context.tags;

import com.dortemex.mercury.message.Message;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Title: MQ信息透传
 */
public class MercuryHeaderTags extends AbstractHeaderTags<Message> {

    public static final MercuryHeaderTags INSTANCE = new MercuryHeaderTags();

    private MercuryHeaderTags() {
        // These go into the include list that extractTags walks; the lists come from
        // AbstractHeaderTags.
        passthoughIncludeKeys.add("RequestID");
        passthoughIncludeKeys.add("x-polaris-cat-root-id");
        passthoughIncludeKeys.add("x-polaris-cat-parent-id");
        passthoughIncludeKeys.add("x-polaris-cat-message-id");
        passthoughIncludeKeys.add("x-polaris-do-not-trace");
        passthoughIncludeKeys.add("x-polaris-trace-debug");
    }

    @Override
    public List<String> passthoughIncludeKeys() {
        return passthoughIncludeKeys;
    }

    @Override
    public List<String> passthoughExcludeKeys() {
        return passthoughExcludeKeys;
    }

    @Override
    public Map<String, Object> extractTags(Message message) {
        List<String> passThoughTags = passthoughIncludeKeys();


        Map<String, Object> tags = new HashMap<String, Object>();

        for (String key : passThoughTags) {
            Map<String, Object> innerProperties = message.getInnerProperties();

            Object remove = null;

            // The upper-case spelling is tried first, then lower-case, so a mixed-case key stored
            // exactly as "RequestID" is not found. A message holding "REQUESTID" yields a tag
            // under "RequestID".
            if(null!=innerProperties.get(key.toUpperCase())){
                // The header is removed rather than read, so a second extract on the same message
                // returns nothing for it.
                remove = innerProperties.remove(key.toUpperCase());
            }else {
                remove = innerProperties.remove(key.toLowerCase());
            }

            if (remove != null) {
                tags.put(key, remove);
            }
        }

        return tags;
    }

    @Override
    public Message injectTags(Message message, Map<String, Object> carryItems) {
        Map<String, Object> tags = stopPassThroughTags(carryItems);

        // When there is nothing to carry, the message is returned unchanged.
        if (tags == null || tags.size() == 0) {
            return message;
        }

        List<String> stopPassThoughTags = passthoughExcludeKeys();

        Map<String, Object> innerProperties = message.getInnerProperties();

        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            String key = entry.getKey();
            // Excluded keys and null values are skipped. Keys are upper-cased, which matches the
            // upper-case-first lookup in extractTags.
            if (stopPassThoughTags.contains(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value != null) {
                innerProperties.put(entry.getKey().toUpperCase(), value);
            }
        }

        return message;
    }

}
