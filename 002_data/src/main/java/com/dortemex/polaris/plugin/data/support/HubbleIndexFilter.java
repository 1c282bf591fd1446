/*
 * Decides whether a hubble request is sampled by testing its index name against the plugin's
 * exclude filter: an index the filter matches is not sampled.
 */
package com.dortemex.polaris.plugin.data.support;

import com.dortemex.hubble.api.ElasticSearchRequest;
import com.dortemex.polaris.config.ExcludePathFilter;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;

/**
 * @desc hubble的Index过滤器，封装特殊对象处理逻辑
 */
public class HubbleIndexFilter {

    private static final Logger logger = Logger.getLogger(HubbleIndexFilter.class);

    /**
     * `args[0]` must be an `ElasticSearchRequest`; with no filter, a wrong type, empty args or any
     * other exception, the result stays true.
     */
    public static boolean filter(PluginConfig config, Object[] args) {
        boolean isSample = true;
        try {
            ExcludePathFilter pathFilter = config.getPathFilter();
            if (pathFilter != null) {
                ElasticSearchRequest request = (ElasticSearchRequest) args[0];
                String index = request.getIndexName();

                // 将exclude过滤转化为sample
                isSample = !pathFilter.filter(index);
            }
        } catch (Exception e) {
            logger.error("HubbleIndexFilter.filter Error: ", e);
        }

        return isSample;
    }
}
