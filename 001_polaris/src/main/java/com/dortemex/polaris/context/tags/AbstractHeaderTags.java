package com.dortemex.polaris.context.tags;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.config.PolarisConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The keys that pass from one process to the next: the trace ids, the request id and the
 * trace switches, plus the comma lists of polaris.passthough.tags.include; the keys of
 * polaris.passthough.tags.exclude never pass.
 */
public abstract class AbstractHeaderTags<T> implements Tags<T> {

    protected final List<String> passthoughIncludeKeys = new ArrayList<>(Arrays.asList(
            PolarisConstants.POLARIS_REQUEST_ID_HEADER_KEY, PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID,
            PolarisConstants.CAT_HTTP_HEADER_PARENT_MESSAGE_ID, PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID,
            PolarisConstants.POLARIS_DO_NOT_TRACE, PolarisConstants.POLARIS_TRACE_DEBUG,
            PolarisConstants.POLARIS_CONSUMER_APP_HEADER_KEY, PolarisConstants.POLARIS_PROVIDER_APP_HEADER_KEY));

    protected final List<String> passthoughExcludeKeys = new ArrayList<>();

    protected AbstractHeaderTags() {
        addKeys(passthoughIncludeKeys, PolarisConstants.META_POLARIS_PASSTHOUGH_TAGS_INCLUDE);
        addKeys(passthoughExcludeKeys, PolarisConstants.META_POLARIS_PASSTHOUGH_TAGS_EXCLUDE);
    }

    private static void addKeys(List<String> keys, String property) {
        String value = PolarisAgentConfig.INSTANCE.getConfigValue(property, null);
        if (value != null) {
            for (String key : value.split(",")) {
                if (key.trim().length() > 0 && !keys.contains(key.trim())) {
                    keys.add(key.trim());
                }
            }
        }
    }

    @Override
    public List<String> passthoughIncludeKeys() {
        return passthoughIncludeKeys;
    }

    @Override
    public List<String> passthoughExcludeKeys() {
        return passthoughExcludeKeys;
    }

    /**
     * The entries whose key is included and not excluded; a null map gives an empty one.
     */
    @Override
    public Map<String, Object> stopPassThroughTags(Map<String, Object> tags) {
        Map<String, Object> passed = new HashMap<>();
        if (tags != null) {
            for (Map.Entry<String, Object> entry : tags.entrySet()) {
                if (passthoughIncludeKeys().contains(entry.getKey()) && !passthoughExcludeKeys().contains(entry.getKey())) {
                    passed.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return passed;
    }
}
