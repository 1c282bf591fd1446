/*
 * Parses Maven repository jar paths into group, artifact and version, and compares dotted version
 * strings. getJarInfos finds the group's slash form in the path and takes the two directories
 * between it and the file name as artifact and version. getJarVersion reads just the version from
 * that map. compareVersion strips release and snapshot suffixes and compares segments numerically,
 * with more segments winning on a shared prefix.
 */
package com.dortemex.polaris.utils;

import java.util.HashMap;
import java.util.Map;

public class JarUtils {
    public static final String GROUP_ID_KEY = "groupId";
    public static final String ARTIFACT_ID_KEY = "artifactId";
    private static final String VERSION_KEY = "version";

    /**
     * 从maven仓库中的jar路径解析groupId、artifactId和version
     * @param path
     * @param groupId 路径中要匹配的groupId
     * @param artifact 不为空时，只有artifactId与之相同才返回结果
     * @return groupId、artifactId和version
     */
    public static Map<String, String> getJarInfos(String path, String groupId, String artifact) {
        Map<String, String> result = new HashMap<>();
        String separator = "/";
        if (StringUtils.isEmpty(path) ||
                StringUtils.isEmpty(groupId)) {
            return result;
        }
        int start = -1;
        int end = -1;
        if (StringUtils.isNotEmpty(groupId)) {
            // The groupId stored in the result keeps this slash form, e.g. org/example, not the
            // dotted input.
            groupId = groupId.replaceAll("\\.", separator);
            // Example: path /repo/org/example/lib/1.2.0/lib-1.2.0.jar with groupId org.example
            // gives "org/example". start then points past "org/example/", end is the last '/', and
            // infoStr becomes "lib/1.2.0".
            // A path without the group gives start -1.
            start = path.indexOf(groupId) < 0 ? -1 : (path.indexOf(groupId) + groupId.length() + 1);
            end = path.lastIndexOf(separator);
        }
        // start exceeds end when the group matches only inside the last path segment, so no
        // directory follows it.
        if (start < 0 || end < 0 || start > end) {
            return result;
        }
        String infoStr = path.substring(start, end);
        if (StringUtils.isEmpty(infoStr)) {
            return result;
        }
        // Exactly artifact and version must remain; a deeper layout such as lib/sub/1.2.0 splits
        // into three parts and yields an empty map.
        if (infoStr.split(separator).length != 2) {
            return result;
        }
        String[] infArr = infoStr.split(separator);
        String artifactId = infArr[0];
        // A null or empty artifact filter accepts any artifactId.
        if (StringUtils.isNotEmpty(artifact) && !artifactId.equals(artifact)) {
            return result;
        }
        String version = infArr[1];
        result.put(GROUP_ID_KEY, groupId);
        result.put(ARTIFACT_ID_KEY, artifactId);
        result.put(VERSION_KEY, version);
        return result;
    }

    public static String getJarVersion(String path, String groupId, String artifactId) {
        Map<String, String> jarInfoMap = getJarInfos(path, groupId, artifactId);
        // Null when the path did not match the group, layout or artifact filter.
        return jarInfoMap.get(VERSION_KEY);
    }

    /**
     * 版本号的比较
     * @return
     */
    public static int compareVersion(String v1, String v2) {
        // A missing input compares as equal rather than throwing.
        if (StringUtils.isEmpty(v1) || StringUtils.isEmpty(v2)) {
            return 0;
        }
        if (v1.equals(v2)) {
            return 0;
        }
        // These are regex replacements; after stripping, 1.0.8-RELEASE and 1.0.8 both become 1.0.8
        // and compare as 0.
        v1 = v1.replaceAll("-RELEASE", "");
        v1 = v1.replaceAll("-SNAPSHOT", "");
        v2 = v2.replaceAll("-RELEASE", "");
        v2 = v2.replaceAll("-SNAPSHOT", "");
        String[] v1Array = v1.split("\\.");
        String[] v2Array = v2.split("\\.");
        int v1Len = v1Array.length;
        int v2Len = v2Array.length;

        int baseLen = 0;
        if (v1Len > v2Len) {
            baseLen = v2Len;
        } else {
            baseLen = v1Len;
        }
        for (int i = 0; i < baseLen; i++) {
            if (!v1Array[i].equals(v2Array[i])) {
                // Differing segments are parsed as integers, so 1.2.10 against 1.2.9 gives 1; a
                // non-numeric differing segment throws NumberFormatException.
                return Integer.parseInt(v1Array[i]) > Integer.parseInt(v2Array[i]) ? 1 : -1;
            }
        }
        // With an equal shared prefix, 1.2 against 1.2.0 gives -1.
        if (v1Len != v2Len) {
            // 位数多的比较大
            return v1Len > v2Len ? 1 : -1;
        }
        return 0;
    }

    /**
     * Demo entry point: prints the parsed map for a sample repository path, then the comparison
     * result, which is 0 here.
     */
    public static void main(String[] args) {
        String path = "/Users/devuser/.m2/repository/com/dortemex/orion/tuhu-spring-boot-starter-orion-spring/1.0.8-RELEASE/tuhu-spring-boot-starter-orion-spring-1.0.8-RELEASE.jar";
        Map<String, String> map = JarUtils.getJarInfos(path, "com.dortemex.orion", null);
        map.forEach((s, s2) -> System.out.println("key=" + s + ", value=" + s2));
        int result = JarUtils.compareVersion("1.0.8-RELEASE", "1.0.8");
        System.out.println(result);
    }
}
