/*
 * Writes each log record as one println to a stream that is standard error unless the
 * polaris.logging.file property names a file. A record is the timestamp, the level name, then
 * either the category in brackets or the calling line and class taken from the current stack, then
 * the message and an optional stack trace. The stream is chosen in static initialization and the
 * single instance is created after it.
 */
package com.dortemex.polaris.logging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * PrintStream Appender to output log
 */
public class PrintStreamAppender implements LoggerAppender {

    /**
     * Static and shared by the single instance; init swaps it for a file stream when the property
     * is set.
     */
    private static PrintStream out = System.err;
    private static final LoggerAppender INSTANCE;

    /**
     *  "yyyy-MM-dd HH:mm:ss"
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static {
        init();
        INSTANCE = new PrintStreamAppender();
    }

    static void init() {
        try {
            String fileName = System.getProperty("polaris.logging.file");
            if (fileName != null) {
                // Auto-flush is on so lines reach the file without an explicit flush;
                // FileOutputStream truncates an existing file, and a path that cannot be opened
                // fails class initialization.
                out = new PrintStream(new FileOutputStream(fileName), true);
            }
        } catch (FileNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static LoggerAppender getInstance() {
        return INSTANCE;
    }

    private PrintStreamAppender() {
    }

    @Override
    public void printMessage(Level level, String category, String message, Throwable t) {
        // Each record, stack trace included, goes out through one println call.
        out.println(buildMessage(level, category, message, t));
    }


    private String buildMessage(Level level, String category, String message, Throwable t) {
        String dateStr = LocalDateTime.now().format(DATE_TIME_FORMATTER);
        StringBuilder stringBuilder = new StringBuilder(256);

        stringBuilder.append(dateStr);
        // With a category the line looks like "<timestamp> WARN: [report] queue full ".
        stringBuilder.append(" ").append(level.name()).append(": ");

        if (category != null) {
            stringBuilder.append('[');
            stringBuilder.append(category);
            stringBuilder.append("] ");
        } else {
            StackTraceElement ste = getCaller(Thread.currentThread().getStackTrace());
            stringBuilder.append("Line ").append(ste.getLineNumber());
            stringBuilder.append(" [ ");
            stringBuilder.append(ste.getClassName());
            stringBuilder.append(" ] ");
        }

        if (message != null) {
            stringBuilder.append(message).append(" ");
        }
        if (t != null) {
            stringBuilder.append("nested exception is ");
            StringWriter stackTrace = new StringWriter(256);
            // The trace is placed on its own line after the message, trimmed of the trailing line
            // break printStackTrace writes.
            t.printStackTrace(new PrintWriter(stackTrace));
            stringBuilder.append('\n');
            stringBuilder.append(stackTrace.toString().trim());
        }
        return stringBuilder.toString();
    }

    /**
     * The first frame outside Thread, this appender and Logger: the code that called the Logger.
     */
    private static StackTraceElement getCaller(StackTraceElement[] stackTrace) {
        for (StackTraceElement ste : stackTrace) {
            String className = ste.getClassName();
            if (!className.equals(Thread.class.getName()) && !className.equals(PrintStreamAppender.class.getName())
                    && !className.equals(Logger.class.getName())) {
                return ste;
            }
        }
        // Reached only when every frame belongs to Thread, this class or Logger; the outermost
        // frame is used then.
        return stackTrace[stackTrace.length - 1];
    }
}
