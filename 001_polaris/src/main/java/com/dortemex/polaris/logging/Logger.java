/*
 * Gives every caller one shared logger whose threshold and output appender are static and
 * process-wide. Static initialization reads the threshold from the polaris.logging.level property
 * and takes the first appender SpiLoader yields that is not the built-in print-stream one, falling
 * back to PrintStreamAppender. Every level method funnels into log, which checks the threshold
 * before handing the record to the appender. Each check first re-runs initialization if the
 * polaris.logging.refresh property has been set.
 */
package com.dortemex.polaris.logging;

import com.dortemex.polaris.spi.internal.SpiLoader;

import java.util.List;

public class Logger {

    /**
     * The only instance; getLogger returns it whatever class is passed, so the class argument has
     * no effect on output.
     */
    private static final Logger logger = new Logger();
    private static Level level = Level.INFO;
    private static LoggerAppender loggerAppender;
    private Class clazz = null;

    // initialize
    static {
        init();
    }

    /**
     * When the level property is absent, the current threshold is kept; an unrecognized value
     * becomes INFO through Level.parse.
     */
    static void init() {
        try {
            String level = System.getProperty("polaris.logging.level");
            if (null != level) {
                setLevel(Level.parse(level));
            }

            // LoggerOut Appender
            List<LoggerAppender> list = SpiLoader.init(LoggerAppender.class, null);
            // A plugged-in appender wins over the built-in one; on a re-run, the appender already
            // set is kept unless the loader yields such a replacement.
            for (LoggerAppender appender : list) {
                if (appender != null && !(appender instanceof PrintStreamAppender)) {
                    loggerAppender = appender;
                    break;
                }
            }

            // loggerPrintStream
            if (loggerAppender == null) {
                loggerAppender = PrintStreamAppender.getInstance();
            }
        } catch (Exception e) {
            // Raised from the static block, this fails loading of the class; raised through
            // refresh, it propagates out of the logging call.
            throw new ExceptionInInitializerError(e);
        }
    }


    protected Logger() {
    }

    /**
     * Clearing the property before re-running init means one setting of it triggers one re-read,
     * not one per log call.
     */
    private static void refresh() {
        if (System.getProperty("polaris.logging.refresh") == null) {
            return;
        }
        System.clearProperty("polaris.logging.refresh");
        init();
    }

    public static Logger getLogger(Class<?> clazz) {
        return logger;
    }

    /**
     * Null maps to INFO, so the threshold field never holds null.
     */
    public static void setLevel(Level level) {
        Logger.level = level == null ? Level.INFO : level;
    }

    /**
     * Replaces the appender for every caller; a later refresh keeps it unless the loader supplies
     * a plugged-in appender.
     */
    public static void setOut(LoggerAppender loggerAppender) {
        Logger.loggerAppender = loggerAppender;
    }


    /**
     * Calling refresh first lets a property-driven level change take effect on the very next
     * check.
     */
    public boolean isLoggable(Level level) {
        refresh();
        return Logger.level.isLoggable(level);
    }


    /**
     * Overloads without a category pass null, which makes PrintStreamAppender label the line with
     * the caller's class and line instead.
     */
    public void error(String msg, Throwable t) {
        log(Level.ERROR, null, msg, t);
    }

    public void error(String category, String msg, Throwable t) {
        log(Level.ERROR, category, msg, t);
    }

    public void error(String msg) {
        log(Level.ERROR, null, msg, null);
    }

    public void error(String category, String msg) {
        log(Level.ERROR, category, msg, null);
    }


    public void warn(String msg, Throwable t) {
        log(Level.WARN, null, msg, t);
    }

    public void warn(String category, String msg, Throwable t) {
        log(Level.WARN, category, msg, t);
    }

    public void warn(String msg) {
        log(Level.WARN, null, msg, null);
    }

    public void warn(String category, String msg) {
        log(Level.WARN, category, msg, null);
    }


    public void info(String msg, Throwable t) {
        log(Level.INFO, null, msg, t);
    }

    public void info(String category, String msg, Throwable t) {
        log(Level.INFO, category, msg, t);
    }

    public void info(String msg) {
        log(Level.INFO, null, msg, null);
    }

    public void info(String category, String msg) {
        log(Level.INFO, category, msg, null);
    }


    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, null, msg, t);
    }

    public void debug(String category, String msg, Throwable t) {
        log(Level.DEBUG, category, msg, t);
    }

    public void debug(String msg) {
        log(Level.DEBUG, null, msg, null);
    }

    public void debug(String category, String msg) {
        log(Level.DEBUG, category, msg, null);
    }

    public void trace(String msg, Throwable t) {
        log(Level.TRACE, null, msg, t);
    }

    public void trace(String category, String msg, Throwable t) {
        log(Level.TRACE, category, msg, t);
    }

    public void trace(String msg) {
        log(Level.TRACE, null, msg, null);
    }

    public void trace(String category, String msg) {
        log(Level.TRACE, category, msg, null);
    }


    /**
     * The appender is reached only when the threshold allows it, e.g. with WARN set, info and
     * debug calls stop here.
     */
    public void log(Level level, String category, String msg, Throwable t) {
        if (isLoggable(level)) {
            loggerAppender.printMessage(level, category, msg, t);
        }
    }
}
