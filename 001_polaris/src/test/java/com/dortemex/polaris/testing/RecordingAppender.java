/*
 * Once install has made it the Logger's output, captures each message the Polaris Logger prints as
 * a pair of category and text. Tests can then pick span or point lines by the reporter's
 * categories and read single fields out of them.
 */
package com.dortemex.polaris.testing;

import com.dortemex.polaris.logging.Level;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.logging.LoggerAppender;
import com.dortemex.polaris.reporter.DefaultReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Keeps what the Polaris Logger writes, so tests can read the reporter's lines.
 */
public class RecordingAppender implements LoggerAppender {

    /**
     * The list is copy-on-write because lines can arrive from other threads, such as the worker in
     * the fork test, while a test is iterating.
     */
    private final List<String[]> lines = new CopyOnWriteArrayList<>();

    public static RecordingAppender install() {
        RecordingAppender appender = new RecordingAppender();
        Logger.setOut(appender);
        return appender;
    }

    @Override
    public void printMessage(Level level, String category, String message, Throwable t) {
        // Level and throwable are dropped; only the category and the text are kept.
        lines.add(new String[] {category, message});
    }

    public List<String> spans() {
        return messages(DefaultReporter.SPAN_CATEGORY);
    }

    public List<String> points() {
        return messages(DefaultReporter.POINT_CATEGORY);
    }

    /**
     * The last reported span line of that name.
     */
    public String span(String name) {
        List<String> spans = spans();
        for (int i = spans.size() - 1; i >= 0; i--) {
            // The trailing blank keeps a name from matching a longer name that starts with it,
            // such as task and tasks.
            if (spans.get(i).startsWith("name=" + name + " ")) {
                return spans.get(i);
            }
        }
        return fail("no span " + name + " in " + spans);
    }

    public void clear() {
        lines.clear();
    }

    /**
     * The value of key=value in a reported line, up to the next blank.
     */
    public static String field(String line, String key) {
        int start = line.indexOf(" " + key + "=");
        // For type in "name=a type=SQL status=0", the match is at 6, the value starts at 12 and it
        // ends at the blank at 15, giving SQL. Values that contain blanks, such as data maps, are
        // cut at the first blank.
        start = start < 0 && line.startsWith(key + "=") ? 0 : start + key.length() + 2;
        int end = line.indexOf(' ', start);
        return line.substring(start, end < 0 ? line.length() : end);
    }

    private List<String> messages(String category) {
        List<String> result = new ArrayList<>();
        for (String[] line : lines) {
            if (category.equals(line[0])) {
                result.add(line[1]);
            }
        }
        return result;
    }
}
