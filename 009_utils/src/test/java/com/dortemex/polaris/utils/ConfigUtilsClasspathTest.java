/*
 * Checks how ConfigUtils.getProperties handles names: an empty name is rejected, a name found
 * neither as a file nor on the class path gives null, and a class path resource is loaded.
 */
package com.dortemex.polaris.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigUtilsClasspathTest {

    @Test
    void aMissingFileIsLookedUpOnTheClassPath() {
        assertThrows(IllegalArgumentException.class, () -> ConfigUtils.getProperties(""));
        assertNull(ConfigUtils.getProperties("absent.properties"));
        assertEquals("classpath", ConfigUtils.getProperties("polaris-test.properties").getProperty("polaris.appId"));
    }
}
