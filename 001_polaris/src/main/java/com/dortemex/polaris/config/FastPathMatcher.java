package com.dortemex.polaris.config;

/**
 * Wildcard match for URL paths, index names and dotted Interface.method names: "?" is one
 * character, "*" any run of characters without '/', "**" any run of characters. Everything else
 * matches itself.
 */
public class FastPathMatcher {

    public static boolean match(String pattern, String value) {
        if (pattern == null || value == null) {
            return false;
        }
        return match(pattern, 0, value, 0);
    }

    private static boolean match(String pattern, int p, String value, int v) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                boolean any = p + 1 < pattern.length() && pattern.charAt(p + 1) == '*';
                int next = any ? p + 2 : p + 1;
                for (int i = v; i <= value.length(); i++) {
                    if (match(pattern, next, value, i)) {
                        return true;
                    }
                    if (i < value.length() && !any && value.charAt(i) == '/') {
                        return false;
                    }
                }
                return false;
            }
            if (v >= value.length() || (c != '?' && c != value.charAt(v))) {
                return false;
            }
            p++;
            v++;
        }
        return v == value.length();
    }
}
