/*
 * Checks that ConfigUtils loads a properties file once, lets system properties override its
 * values, and keeps returning the same loaded object for other names. Once the file is registered
 * for change notification, a changed file swaps in a new Properties instance.
 */
package com.dortemex.polaris.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ConfigUtilsTest {

    @Test
    void aFileIsLoadedOnceOverriddenBySystemPropertiesAndReloadedWhenItChanges() throws Exception {
        File file = File.createTempFile("polaris", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), "polaris.appId=orders\npolaris.env=dev\n".getBytes(StandardCharsets.UTF_8));
        // The system property has to win over the file's polaris.env=dev.
        System.setProperty("polaris.env", "prod");

        Properties properties = ConfigUtils.getProperties(file.getPath());
        assertEquals("orders", properties.getProperty("polaris.appId"));
        assertEquals("prod", properties.getProperty("polaris.env"));
        // A different name still gives the same instance, so the first load is the one that is
        // kept.
        assertSame(properties, ConfigUtils.getProperties("other.properties"));

        ConfigUtils.registerNotify(file.getPath(), 1L);
        Files.write(file.toPath(), "polaris.appId=payments\n".getBytes(StandardCharsets.UTF_8));
        // Moves the modification time 5 s ahead so that a check based on it sees a change.
        file.setLastModified(file.lastModified() + 5000);
        long deadline = System.currentTimeMillis() + 10000;
        // The reload does not happen at once, so the loop polls every 100 ms for up to 10 s until
        // a new instance replaces the old one.
        while (ConfigUtils.getProperties(file.getPath()) == properties && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("payments", ConfigUtils.getProperties(file.getPath()).getProperty("polaris.appId"));
    }
}
