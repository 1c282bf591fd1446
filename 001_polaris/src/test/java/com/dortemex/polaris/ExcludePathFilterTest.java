/*
 * Checks ExcludePathFilter's wildcards and how it handles empty pattern lists and custom
 * separators.
 */
package com.dortemex.polaris;

import com.dortemex.polaris.config.ExcludePathFilter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExcludePathFilterTest {

    @Test
    void wildcardsMatchPathsIndexNamesAndMethods() {
        ExcludePathFilter filter = new ExcludePathFilter("/health/**,/api/*/status,log-2026.??,com.shop.OrderService.*");
        assertTrue(filter.filter("/health/live/db"));
        assertTrue(filter.filter("/api/v1/status"));
        // A single star stays within one path segment, so the extra segment makes the match fail.
        assertFalse(filter.filter("/api/v1/x/status"));
        assertTrue(filter.filter("log-2026.12"));
        // Each question mark needs exactly one character, so a one-digit month doesn't match.
        assertFalse(filter.filter("log-2026.1"));
        assertTrue(filter.filter("com.shop.OrderService.query"));
        assertFalse(filter.filter("com.shop.PayService.query"));
    }

    @Test
    void noPatternsFilterNothingAndTheSeparatorIsARegex() {
        assertFalse(new ExcludePathFilter("  ").filter("/any"));
        assertFalse(new ExcludePathFilter(null).filter("/any"));
        ExcludePathFilter piped = new ExcludePathFilter("/a|/b", "\\|");
        assertTrue(piped.filter("/b"));
        // The test expects the comma split not to trim, which leaves a pattern with a leading
        // blank that /b doesn't match.
        assertFalse(new ExcludePathFilter("/a, /b").filter("/b"));
    }
}
