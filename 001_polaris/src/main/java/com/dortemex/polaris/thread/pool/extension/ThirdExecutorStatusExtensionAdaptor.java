/*
 * Base for third-party executor status extensions: the id is fixed at construction, while
 * subclasses may override the description and properties, which default to an empty map.
 */
package com.dortemex.polaris.thread.pool.extension;

import com.dortemex.polaris.status.ThirdStatusExtension;

import java.util.Map;

public abstract class ThirdExecutorStatusExtensionAdaptor<T> implements ThirdStatusExtension<T> {

    private final String id;

    public ThirdExecutorStatusExtensionAdaptor(String id) {
        this.id = id;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return "ThirdStatusExtension";
    }

    @Override
    public Map<String, String> getProperties(T data) {
        return EMPTY_MAP;
    }
}
