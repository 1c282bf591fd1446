package com.dortemex.polaris.plugin.config;

import com.dortemex.polaris.config.PolarisConstants;
import com.dortemex.polaris.utils.ConfigUtils;

/**
 * What the agent found in the application: it sets polaris.dolphin.flag and polaris.orion.flag
 * to "true" when Dolphin or Orion is there.
 */
public class GlobalConfig {

    public static boolean existDolphin() {
        return Boolean.parseBoolean(ConfigUtils.getSystemProperty(PolarisConstants.DOLPHIN_DATASOURCE_FLAG));
    }

    public static boolean existOrion() {
        return Boolean.parseBoolean(ConfigUtils.getSystemProperty(PolarisConstants.ORION_INTERCEPTOR_FLAG));
    }
}
