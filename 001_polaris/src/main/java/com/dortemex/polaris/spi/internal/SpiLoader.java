/*
 * Loads service implementations with java.util.ServiceLoader and orders them by SpiComparator.
 * init returns that list, and getExtension adds a name-keyed cache filled by load. One cache miss
 * loads and registers every implementation of the type at once, each under its @Spi name or, when
 * that is blank, under the requested name. clear() empties the cache so the next lookup loads
 * again.
 */
package com.dortemex.polaris.spi.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * SPI加载器
 *
 */
public final class SpiLoader {

    /**
     * The key is only the name, so entries for different interface types share one namespace.
     */
    private static final Map<String, Object> CACHE = new HashMap<>();

    /**
     * clear cache
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * 获取SPI实例
     *
     * @param clazz
     * @param name
     * @param <T>
     * @return
     */
    private static <T> T getExtension(Class<T> clazz, String name) {
        T obj = (T) CACHE.get(name);
        if (obj == null) {
            load(clazz, name);
            // Still null when none of the loaded implementations was stored under this name.
            obj = (T) CACHE.get(name);
        }
        return obj;
    }

    /**
     * 加载
     *
     * @param clazz
     * @param name
     * @param <T>
     */
    private static <T> void load(Class<T> clazz, String name) {
        List<T> list = init(clazz, null);
        if (list == null || list.size() == 0) {
            list = init(clazz, SpiLoader.class.getClassLoader());
        }

        if (list != null && list.size() > 0) {
            for (T t : list) {
                Spi spi = t.getClass().getAnnotation(Spi.class);
                String spiName = spi.name();
                // Example: A is annotated with name "a" and B has a blank name, and the lookup is
                // "x". A is cached under "a", B under "x", and the lookup returns B. Several
                // blank-named implementations overwrite one another, and the last in sorted order
                // stays.
                spiName = (spiName != null && spiName.length() > 0) ? spiName : name;
                CACHE.put(spiName, t);
            }
        } else {
            throw new IllegalStateException("Cannot find META-INF/services/" + clazz.getName() + " on classpath");
        }
    }

    /**
     * 初始化
     *
     * @param clazz
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> List<T> init(Class<T> clazz, ClassLoader loader) {
        ServiceLoader<T> operations = null;
        if (loader == null) {
            operations = ServiceLoader.load(clazz);
        } else {
            operations = ServiceLoader.load(clazz, loader);
        }
        // sort by Spi order
        Comparator<T> comparator = new SpiComparator<>();

        List<T> list = new ArrayList<>();

        for (T op : operations) {
            list.add(op);
        }
        list.sort(comparator);

        return list;
    }

}
