/*
 * Moves pass-through tags between a trace map and a Dubbo RpcContext's string attachments.
 * extractTags copies included keys out of the attachments, and injectTags writes map entries back
 * as attachments. A shared instance is exposed through INSTANCE.
 */
package com.dortemex.polaris.plugin.rpc.context.tags;

import com.alibaba.dubbo.rpc.RpcContext;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DubboConsumerContextTags extends AbstractHeaderTags<RpcContext> {
    public static final DubboConsumerContextTags INSTANCE = new DubboConsumerContextTags();

    @Override
    public Map<String, Object> extractTags(RpcContext rpcContext) {
        List<String> passThoughTags = passthoughIncludeKeys();
        Map<String, String> toFilter = rpcContext.getAttachments();
        // Sized to the attachments, which is an upper bound, since only included keys that are
        // found get copied.
        Map<String,Object> tags = new HashMap<>(toFilter.size());
        for (String key : passThoughTags) {
            // Attachments are looked up lower-case first, then upper-case, then as configured
            // (injectTags writes the keys unchanged, e.g. "RequestID"). Results use the configured
            // spelling.
            String val = null != toFilter.get(key.toLowerCase()) ? toFilter.get(key.toLowerCase()) :toFilter.get(key.toUpperCase());
            if (val == null) {
                val = toFilter.get(key);
            }
            if (val != null) {
                tags.put(key, val);
            }
        }
        return tags;
    }

    @Override
    public RpcContext injectTags(RpcContext rpcContext, Map<String, Object> carryItems) {
        // Keys on the exclude list are never written; every other entry is written with its key's
        // case unchanged.
        List<String> stopPassThoughTags = passthoughExcludeKeys();
        for (Map.Entry<String, Object> entry : carryItems.entrySet()) {
            if (stopPassThoughTags.contains(entry.getKey())) {
                continue;
            }
            Object valObj = entry.getValue();
            // A null value is sent as the empty string rather than skipped, so the key still
            // arrives, and extractTags on the other side reads it as "".
            String val = "";
            if (null != valObj) {
                val = valObj.toString();
            }
            rpcContext.setAttachment(entry.getKey(), val);
        }
        return rpcContext;
    }
}
