/*
 * Sends the Polaris Logger to a temporary file at warn level through system properties. It then
 * reads the file back to check level filtering, line layout and exception output.
 */
package com.dortemex.polaris;

import com.dortemex.polaris.logging.Level;
import com.dortemex.polaris.logging.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerTest {

    private static File file;

    @BeforeAll
    static void logToFile() throws Exception {
        file = File.createTempFile("polaris", ".log");
        file.deleteOnExit();
        // Both properties are set before the test makes its first Logger call.
        System.setProperty("polaris.logging.file", file.getPath());
        System.setProperty("polaris.logging.level", "warn");
    }

    @Test
    void theLevelFiltersAndTheFileGetsTheLinesWithTheirCaller() throws Exception {
        Logger logger = Logger.getLogger(LoggerTest.class);
        // This is below the warn threshold, so the first line in the file is the warn line.
        logger.info("boot", "hidden");
        logger.warn("boot", "slow start");
        logger.error("failed", new IllegalStateException("disk"));
        // After this level change the debug line is written, and the last assertion expects it as
        // the file's final line.
        Logger.setLevel(Level.parse("512"));
        logger.debug("now visible");

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).endsWith("WARN: [boot] slow start "), lines.toString());
        assertTrue(lines.get(1).contains("ERROR: Line "), lines.get(1));
        assertTrue(lines.get(1).endsWith(" [ " + LoggerTest.class.getName() + " ] failed nested exception is "), lines.get(1));
        // The exception's own text follows on the next line, after the error line that ends in
        // "nested exception is".
        assertEquals("java.lang.IllegalStateException: disk", lines.get(2));
        assertTrue(lines.get(lines.size() - 1).contains("DEBUG: Line "), lines.toString());
        assertEquals(Level.INFO, Level.parse("verbose"));
        assertEquals(Level.ERROR, Level.parse("error"));
    }
}
