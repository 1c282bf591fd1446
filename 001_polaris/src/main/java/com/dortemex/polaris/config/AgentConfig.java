package com.dortemex.polaris.config;

/**
 * @apiNote 这里整理的是探针启动时参数配置
 * @description: AgentConifg
 */
public interface AgentConfig {

    /**
     * 获取当前环境
     * @return
     */
    String getEnv();

    /**
     * 获取当前应用ID
     * @return
     */
    String getAppId();

    /**
     * 获取agentId
     * @return
     */
    String getAgentId();

    /**
     * 获取当前agent的目录
     * @return
     */
    String getAgentHome();

    /**
     * 获取当前探针是否启用
     * @return
     */
    boolean isProfilerEnable();

}
