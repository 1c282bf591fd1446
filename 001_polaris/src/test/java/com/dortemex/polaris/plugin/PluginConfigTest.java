/*
 * Writes a properties file, points polaris.file at it and overrides one key through a system
 * property. It then checks what PolarisAgentConfig reads from them, which header tags
 * AbstractHeaderTags lets pass, and the two flags of GlobalConfig. The properties are set in
 * BeforeAll so they exist before the first test reads the config.
 */
package com.dortemex.polaris.plugin;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.tags.AbstractHeaderTags;
import com.dortemex.polaris.plugin.config.GlobalConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginConfigTest {

    @BeforeAll
    static void configFile() throws Exception {
        File file = File.createTempFile("polaris", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", "polaris.appId=orders", "polaris.agentId=10.0.0.7:8080",
                "polaris.profiler.args.enable=true", "polaris.profiler.result.enable=false",
                "polaris.profiler.sysinfo.enable=false", "polaris.profiler.exclude.path=/health/**,*.ping",
                "polaris.profiler.exclude.urls=/favicon.ico, /metrics", "polaris.passthough.tags.include=tenant, region",
                "polaris.passthough.tags.exclude=x-polaris-trace-debug").getBytes(StandardCharsets.UTF_8));
        System.setProperty("polaris.file", file.getPath());
        // The file sets this switch to false, but the system property wins, so isProfileResult is
        // expected to be true.
        System.setProperty("polaris.profiler.result.enable", "true");
    }

    @Test
    void switchesAndFiltersComeFromTheFileAndTheSystemWins() {
        PolarisAgentConfig config = PolarisAgentConfig.INSTANCE;
        assertEquals("orders", config.getAppId());
        assertEquals("10.0.0.7:8080", config.getAgentId());
        // Switches the file leaves out take the values asserted here: profiler and meta info on,
        // error profiling off.
        assertTrue(config.isProfilerEnable());
        assertTrue(config.isProfileArgs());
        assertTrue(config.isProfileResult());
        assertFalse(config.isProfileError());
        assertTrue(config.isProfileMetaInfo());
        assertFalse(config.isProfileSysinfo());
        // Unlike the exclude path patterns in ExcludePathFilterTest, the url list is trimmed after
        // it is split on commas.
        assertEquals(new LinkedHashSet<>(Arrays.asList("/favicon.ico", "/metrics")), config.getExcludeUrls());
        assertTrue(config.getPathFilter().filter("/health/db"));
        // The pattern *.ping matches a dotted method name, not only a path.
        assertTrue(config.getPathFilter().filter("OrderService.ping"));
        assertFalse(config.getPathFilter().filter("/orders"));
        assertEquals("fallback", config.getConfigValue("polaris.absent", "fallback"));
    }

    @Test
    void onlyIncludedAndNotExcludedTagsPassThrough() {
        // Only the two abstract methods are stubbed; the pass-through logic under test is
        // inherited.
        AbstractHeaderTags<Object> tags = new AbstractHeaderTags<Object>() {
            @Override
            public Map<String, Object> extractTags(Object carrier) {
                return null;
            }

            @Override
            public Object injectTags(Object carrier, Map<String, Object> passtroughTags) {
                return carrier;
            }
        };
        Map<String, Object> carried = new HashMap<>();
        carried.put("RequestID", "r-1");
        carried.put("x-polaris-cat-root-id", "root");
        carried.put("x-polaris-provider-app", "payments");
        carried.put("tenant", "t-9");
        carried.put("x-polaris-trace-debug", "1");
        carried.put("Call.Url", "/pay");

        Map<String, Object> passed = tags.stopPassThroughTags(carried);
        // Four of the six keys pass: the request id, the two x-polaris keys and tenant. The debug
        // key, which the exclude list names, and Call.Url do not pass.
        assertEquals(4, passed.size(), passed.toString());
        assertEquals("t-9", passed.get("tenant"));
        assertFalse(passed.containsKey("x-polaris-trace-debug"));
        assertFalse(passed.containsKey("Call.Url"));
        assertTrue(tags.passthoughIncludeKeys().contains("region"));
        // A null map gives an empty result rather than null.
        assertTrue(tags.stopPassThroughTags(null).isEmpty());
    }

    @Test
    void theHostsFlagsTellDolphinAndOrion() {
        // GlobalConfig reads the system property on every call, so setting it later changes the
        // answer.
        assertFalse(GlobalConfig.existDolphin());
        assertFalse(GlobalConfig.existOrion());
        System.setProperty("polaris.dolphin.flag", "true");
        System.setProperty("polaris.orion.flag", "true");
        assertTrue(GlobalConfig.existDolphin());
        assertTrue(GlobalConfig.existOrion());
    }
}
