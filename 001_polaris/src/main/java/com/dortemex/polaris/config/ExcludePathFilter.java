/*
 * Excludes strings matching any of several patterns: the constructor splits one separated string
 * into patterns, and filter returns FILTERED on the first FastPathMatcher match, else
 * NOT_FILTERED.
 */
package com.dortemex.polaris.config;

/**
 * @description: ExcludePathFilter
 */
public class ExcludePathFilter implements Filter<String> {

    public static final String DEFAULT_FORMAT_SEPARATOR = ",";

    private String[] patterns = new String[0];

    public ExcludePathFilter(String excludePathFormatString) {
        this(excludePathFormatString, DEFAULT_FORMAT_SEPARATOR);
    }

    public ExcludePathFilter(String excludePathString, String excludeSeparator) {
        if (excludePathString != null && excludePathString.trim().length() > 0) {
            // Separator is a regex and pieces aren't trimmed. Null or blank input keeps zero
            // patterns, so nothing is filtered.
            patterns = excludePathString.split(excludeSeparator);
        }
    }

    @Override
    public boolean filter(String value) {
        if (patterns.length > 0) {
            for (String pattern : patterns) {
                if (FastPathMatcher.match(pattern, value)) {
                    return FILTERED;
                }
            }
        }
        return NOT_FILTERED;
    }
}
