/*
 * Loads one configuration Properties set and caches it in a static field that getProperties fills
 * lazily under double-checked locking. loadProperties looks for the name as a file, then beside
 * the polaris-agent jar named in the JVM arguments, then as a single class-path resource.
 * Environment variables or system properties then override keys the file already defines. Files
 * read from disk have their modification times recorded, and registerNotify starts a daemon thread
 * that clears and rebuilds the cache when one of those times changes, so it only watches files
 * loaded before a check runs.
 */
package com.dortemex.polaris.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ConfigUtils {
    private static final Logger logger = Logger.getLogger(ConfigUtils.class.getName());

    /**
     * Maps each loaded file, keyed by the name as passed or by the resource URL path, to its
     * lastModified time at load; checkAndReloadProps compares current timestamps against these
     * values.
     */
    private static Map<String, Long> resourcesLastModified = new HashMap<>();

    /**
     * Volatile so the unsynchronized first null check in getProperties sees a reference fully
     * published by another thread; null means not yet loaded or cleared for reload.
     */
    private static volatile Properties PROPERTIES;

    /**
     * 首次调用时加载配置，之后返回缓存的配置
     * @param filePath
     * @return
     */
    public static Properties getProperties(String filePath) {
        // When loadProperties finds nothing it returns null, so the cache stays empty and every
        // later call searches again.
        if (PROPERTIES == null) {
            synchronized (ConfigUtils.class) {
                if (PROPERTIES == null) {
                    PROPERTIES = loadProperties(filePath);
                }
            }
        }
        return PROPERTIES;
    }

    public static String getSystemProperty(String key) {
        // An environment variable takes precedence; the JVM system property is consulted only when
        // the variable is empty or missing.
        String value = System.getenv(key);
        if (StringUtils.isEmpty(value)) {
            value = System.getProperty(key);
        }
        return value;
    }

    /**
     * load properties from special file path, the agent directory or the class path.
     * return "null" if cannot find resource
     * @param fileName
     * @return
     */
    private static Properties loadProperties(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("empty fileName!");
        }
        Properties properties = new Properties();
        File file = new File(fileName);
        // if not found ，
        if (!(file.isFile() && file.exists())) {
            // 获取agent的path
            String agentPath = getAgentPath();
            if(agentPath != null) {
                file = new File(new File(agentPath).getParent() + File.separator  + fileName);
            }
        }

        if (file.exists()) {
            // Read failures are swallowed, so an unreadable file yields an empty set that is still
            // recorded and returned.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                properties.load(inputStream);
            } catch (final Throwable e) {
            }
            // Keyed by the name as passed, so a relative name is resolved against the working
            // directory again at each later check.
            resourcesLastModified.put(fileName, file.lastModified());
            coverPropsBySystem(properties);
            return properties;
        }

        List<URL> list = new ArrayList<>();
        try {
            list = Collections.list(ConfigUtils.class.getClassLoader().getResources(fileName));
        } catch (IOException e) {
            // ignore
        }

        if (list.isEmpty()) {
            return null;
        }
        // More than one match on the class path is rejected with IllegalStateException rather than
        // picking one.
        if (list.size() > 1) {
            String errMsg = String.format("only 1 [%s] file is expected, but [%d] files found in class path: [%s]",
                    fileName, list.size(), list.toString());
            logger.severe(errMsg);
            throw new IllegalStateException(errMsg);
        }

        URL url = list.get(0);
        try (InputStream inputStream = url.openStream()) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (final Throwable e) {
        }

        String resourcePath = url.getPath();
        // A URL path containing jar!/ points inside an archive and has no file timestamp to watch,
        // so only resources in plain directories are tracked.
        if (!resourcePath.contains("jar!/")) {
            File absFile = new File(resourcePath);
            if (absFile.exists()) {
                resourcesLastModified.put(resourcePath, absFile.lastModified());
            }
        }
        coverPropsBySystem(properties);
        return properties;
    }

    public static String getAgentPath() {
        // 从jvm参数中获取polaris-agent jar的path
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // 获取jvm参数
        List<String> arguments = runtimeMxBean.getInputArguments();

        for (String argument : arguments) {
            // Takes the first agent argument containing polaris-agent and returns its text after
            // the -javaagent: prefix; null when no argument matches.
            if (argument.startsWith("-javaagent") && argument.contains("polaris-agent")) {
                return argument.replace("-javaagent:", "");
            }
        }
        return null;
    }


    /**
     * Checks the loaded files every intervals seconds (300 when null) on a daemon thread and
     * reloads filePath when one of them changed.
     */
    public static void registerNotify(final String filePath, Long intervals) {
        long REFRESH_INTERVAL;
        if (intervals != null) {
            REFRESH_INTERVAL = intervals;
        } else {
            REFRESH_INTERVAL = 300L;
        }
        // Daemon thread so the refresher never keeps the JVM alive; each call creates its own
        // separate executor.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "polaris-config-refresh");
            thread.setDaemon(true);
            return thread;
        });
        // The first check runs one interval after registration; throwables are caught and logged
        // because an exception escaping a scheduled task would cancel all later runs.
        executor.scheduleWithFixedDelay(() -> {
            try {
                checkAndReloadProps(filePath);
            } catch (Throwable e) {
                logger.warning("reload of " + filePath + " failed: " + e);
            }
        }, REFRESH_INTERVAL, REFRESH_INTERVAL, TimeUnit.SECONDS);
    }

    private static void coverPropsBySystem(Properties properties) {
        // Only keys already present in the loaded set are overridden; variables for other keys are
        // never added.
        Set<String> strProps = properties.stringPropertyNames();
        for (String k : strProps) {
            String sysProp = getSystemProperty(k);
            if (StringUtils.isNotEmpty(sysProp)) {
                properties.setProperty(k, sysProp);
            }
        }
    }

    private static void checkAndReloadProps(String filePath) {
        for (Map.Entry<String, Long> resource : resourcesLastModified.entrySet()){
            File file = new File(resource.getKey());
            // Any timestamp difference, newer or older, triggers a reload while a deleted file is
            // ignored; clearing PROPERTIES first forces getProperties to run loadProperties again.
            if(file.exists() && file.lastModified() != resource.getValue()){
                PROPERTIES = null;
                getProperties(filePath);
            }
        }
    }
}
