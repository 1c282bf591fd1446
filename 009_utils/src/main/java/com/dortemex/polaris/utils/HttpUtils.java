package com.dortemex.polaris.utils;

import javax.servlet.http.HttpServletRequest;

public class HttpUtils {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * The client address: the first entry of X-Forwarded-For when a proxy set it, else the
     * request's remote address.
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        String forwarded = request.getHeader(X_FORWARDED_FOR);
        if (forwarded != null && forwarded.trim().length() > 0 && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
