/*
 * A single shared instance resolves every setting by key: first through
 * ConfigUtils.getSystemProperty, then from the properties ConfigUtils holds for fileName, and
 * otherwise from the caller's default. Every getter reads again on each call, so a reloaded file
 * shows up without a restart. Flags go through isEnabled, lists are split and trimmed, and the
 * path filter is rebuilt from its pattern each time.
 */
package com.dortemex.polaris.config;

import com.dortemex.polaris.utils.ConfigUtils;
import com.dortemex.polaris.utils.EnvironmentUtils;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The agent's settings, also handed to every plugin listener: a system property or environment
 * variable wins over the same key in the file named by polaris.file (default polaris.properties),
 * which ConfigUtils reloads on change.
 */
public class PolarisAgentConfig implements AgentConfig, PluginConfig {

    public static final PolarisAgentConfig INSTANCE = new PolarisAgentConfig();

    private final String fileName;

    private PolarisAgentConfig() {
        String file = ConfigUtils.getSystemProperty(PolarisConstants.DEFAULT_POLARIS_FILE_KEY);
        // An unset or empty file key falls back to the default file name.
        fileName = file == null || file.length() == 0 ? PolarisConstants.DEFAULT_POLARIS_FILE : file;
        // fileName must be assigned before this call, since getConfigValue reads it, so the
        // refresh interval may come from the file itself. A value that is not a whole number after
        // trimming makes Long.valueOf throw while the instance is created.
        String interval = getConfigValue(PolarisConstants.POLARIS_CONFIG_REFRESH_INTERVAL, null);
        ConfigUtils.registerNotify(fileName, interval == null ? null : Long.valueOf(interval.trim()));
    }

    /**
     * The value of key, or defaultValue when neither the system nor the file sets it.
     */
    @Override
    public String getConfigValue(String key, String defaultValue) {
        String value = ConfigUtils.getSystemProperty(key);
        // Empty counts as unset at both levels: a system value of "" falls through to the file,
        // and a file value of "" gives defaultValue.
        if (value == null || value.length() == 0) {
            Properties properties = ConfigUtils.getProperties(fileName);
            value = properties == null ? null : properties.getProperty(key);
        }
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    private boolean isEnabled(String key, boolean defaultValue) {
        // After trimming, only "true" in any letter case is true; "yes" or "1" give false. The
        // default applies only when the key is unset.
        return Boolean.parseBoolean(getConfigValue(key, String.valueOf(defaultValue)).trim());
    }

    @Override
    public String getEnv() {
        return getConfigValue(PolarisConstants.POLARIS_APP_ENV, EnvironmentUtils.getEnvironment());
    }

    @Override
    public String getAppId() {
        return getConfigValue(PolarisConstants.POLARIS_APP_ID, EnvironmentUtils.getAppId());
    }

    /**
     * Defaults to "ip:pid" of this JVM.
     */
    @Override
    public String getAgentId() {
        // Takes the part of the runtime name before the first '@', commonly the process id; a name
        // without '@' is kept whole.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        return getConfigValue(PolarisConstants.POLARIS_AGENT_ID, EnvironmentUtils.getLocalIp() + ":" + pid);
    }

    @Override
    public String getAgentHome() {
        return getConfigValue(PolarisConstants.POLARIS_AGENT_PATH_KEY, PolarisConstants.DEFAULT_POLARIS_HOME_LOCATION);
    }

    @Override
    public boolean isProfilerEnable() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_ENABLE, true);
    }

    @Override
    public boolean isProfileArgs() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_ARGS_ENABLE, false);
    }

    @Override
    public boolean isProfileResult() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_RESULT_ENABLE, false);
    }

    @Override
    public boolean isProfileError() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_ERROR_ENABLE, false);
    }

    @Override
    public boolean isProfileMetaInfo() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_META_INFO_ENABLE, true);
    }

    @Override
    public boolean isProfileSysinfo() {
        return isEnabled(PolarisConstants.POLARIS_PROFILER_SYS_INFO_ENABLE, true);
    }

    @Override
    public Set<String> getExcludeUrls() {
        String urls = getConfigValue(PolarisConstants.POLARIS_PROFILER_EXCLUDE_URLS, null);
        Set<String> excludeUrls = new LinkedHashSet<>();
        if (urls != null) {
            // Entries are trimmed and blanks dropped; a repeated URL is kept once, in first-seen
            // order.
            for (String url : urls.split(ExcludePathFilter.DEFAULT_FORMAT_SEPARATOR)) {
                if (url.trim().length() > 0) {
                    excludeUrls.add(url.trim());
                }
            }
        }
        return Collections.unmodifiableSet(excludeUrls);
    }

    @Override
    public ExcludePathFilter getPathFilter() {
        // A missing pattern passes null to the filter.
        return new ExcludePathFilter(getConfigValue(PolarisConstants.POLARIS_PROFILER_EXCLUDE_PATH, null));
    }
}
