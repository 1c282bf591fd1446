/*
 * Checks how JarUtils reads a local Maven repository jar path. The group id and artifact come from
 * the path segments and the version from the artifact's directory. A wrong artifact, a group that
 * is only a prefix, an unmatched group or a null path each give an empty map. It also checks
 * numeric version comparison.
 */
package com.dortemex.polaris.utils;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarUtilsTest {

    private static final String PATH = "/home/dev/.m2/repository/com/dortemex/orion/orion-spring/1.0.8-RELEASE/orion-spring-1.0.8-RELEASE.jar";

    @Test
    void jarInfosComeFromTheRepositoryPath() {
        Map<String, String> infos = JarUtils.getJarInfos(PATH, "com.dortemex.orion", null);
        // The group id comes back with slashes, as it appears in the path, not with dots.
        assertEquals("com/dortemex/orion", infos.get(JarUtils.GROUP_ID_KEY));
        assertEquals("orion-spring", infos.get(JarUtils.ARTIFACT_ID_KEY));
        assertEquals("1.0.8-RELEASE", JarUtils.getJarVersion(PATH, "com.dortemex.orion", "orion-spring"));
        assertTrue(JarUtils.getJarInfos(PATH, "com.dortemex.orion", "other").isEmpty());
        // "com.dortemex" is only a prefix of the path's group, and it yields nothing.
        assertTrue(JarUtils.getJarInfos(PATH, "com.dortemex", null).isEmpty());
        assertTrue(JarUtils.getJarInfos("/m2/xx/lib/1.0/lib-1.0.jar", "org.foo", null).isEmpty());
        assertTrue(JarUtils.getJarInfos(null, "com.dortemex.orion", null).isEmpty());
    }

    @Test
    void versionsCompareNumericallyWithoutTheirStage() {
        // The stage suffix is ignored and the parts compare as numbers, so 10 > 9. A missing part
        // ranks lower ("1.0" < "1.0.1"), "" counts as equal to "1.0", and a non-numeric part
        // throws.
        assertEquals(0, JarUtils.compareVersion("1.0.8-RELEASE", "1.0.8"));
        assertEquals(1, JarUtils.compareVersion("1.10", "1.9"));
        assertEquals(-1, JarUtils.compareVersion("1.0", "1.0.1"));
        assertEquals(0, JarUtils.compareVersion("", "1.0"));
        assertThrows(NumberFormatException.class, () -> JarUtils.compareVersion("1.a", "1.b"));
    }
}
