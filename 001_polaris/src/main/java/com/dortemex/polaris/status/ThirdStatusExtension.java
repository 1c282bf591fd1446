package com.dortemex.polaris.status;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方状态接口
 * @param <T>
 */
public interface ThirdStatusExtension<T> {

    /**
     * Interface fields are implicitly public static final, so this map is one shared instance.
     */
    Map<String, String> EMPTY_MAP = new HashMap<>(0);

    String DESCRIPTION = "ThirdStatusExtension";

    /**
     * 获取Id
     *
     * @return
     */
    String getId();

    /**
     * 获取说明
     *
     * @return
     */
    String getDescription();

    /**
     * 获取属性
     * @param monitor
     * @return
     */
    Map<String, String> getProperties(T monitor);
}
