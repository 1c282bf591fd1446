/*
 * Receives each record the Logger lets through; category and throwable may be null.
 */
package com.dortemex.polaris.logging;

public interface LoggerAppender {
    void printMessage(Level level, String category, String message, Throwable t);
}
