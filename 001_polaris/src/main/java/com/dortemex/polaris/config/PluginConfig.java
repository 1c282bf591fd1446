package com.dortemex.polaris.config;

import java.util.Set;

/**
 * @description: PluginConfig
 */
public interface PluginConfig {

    /**
     * 获取当前探针是否启用
     * @return
     */
    boolean isProfilerEnable();

    /**
     * 是否收集记录HTTP接口方法参数
     * @return
     */
    boolean isProfileArgs();

    /**
     * 是否收集记录HTTP接口返回值
     * @return
     */
    boolean isProfileResult();

    /**
     * 是否收集记录HTTP接口异常
     * @return
     */
    boolean isProfileError();

    /**
     * 是否记录调用链元信息,默认开启
     * @return
     */
    boolean isProfileMetaInfo();

    /**
     * 获取配置中排除埋点的URL集合
     * @return
     */
    Set<String> getExcludeUrls();

    /**
     * 获取Trace采样路径
     * @return
     */
    ExcludePathFilter getPathFilter();

    /**
     * 获取探针配置属性
     * @return
     */
    String getConfigValue(String key, String defaultValue);

    /**
     * 是否收集系统信息属性,默认为True
     * @return
     */
    boolean isProfileSysinfo();

}
