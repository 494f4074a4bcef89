/*
 * Tests AppLogger. Messages below the current level are left out of logs/loging.log, while those
 * at or above it reach the file. Level names match without regard to case, and empty or unknown
 * names give null. changeLoggerDir copies the shipped logger.properties with the file pattern
 * pointed at the user app-data logs folder, keeps an existing copy, and writes nothing when the
 * source has no pattern line.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppLoggerTest {

    @Test
    void logsAtOrAboveTheLevelReachTheConfiguredFile() throws Exception {
        AppLogger.init();
        AppLogger.setLogLevel(AppLogger.MyLogLevel.WARN);
        // A unique id per run keeps lines from earlier runs from satisfying the checks.
        String id = Long.toString(System.nanoTime());
        AppLogger.e("AppLoggerTest", "error " + id);
        // Info is below WARN and must be dropped; switching to DEBUG afterwards lets the debug
        // line through.
        AppLogger.i("AppLoggerTest", "info " + id);
        AppLogger.setLogLevel(AppLogger.MyLogLevel.DEBUG);
        AppLogger.d("AppLoggerTest", "debug " + id);

        String log = new String(Files.readAllBytes(Paths.get("logs", "loging.log")), StandardCharsets.UTF_8);
        // Lines are written as tag:message, and the checks rely on that format.
        assertTrue(log.contains("AppLoggerTest:error " + id));
        assertFalse(log.contains("AppLoggerTest:info " + id));
        assertTrue(log.contains("AppLoggerTest:debug " + id));
    }

    @Test
    void levelNamesAreMatchedIgnoringCase() {
        assertEquals(AppLogger.MyLogLevel.WARN, AppLogger.getLogLevel("wArN"));
        assertNull(AppLogger.getLogLevel(""));
        assertNull(AppLogger.getLogLevel("verbose"));
    }

    @Test
    void changeLoggerDirRewritesTheLogPattern(@TempDir Path dir) throws Exception {
        String shipped = Util.getResourcesFolder() + "logger.properties";
        String copy = dir.resolve("logger.properties").toString();
        assertEquals(copy, AppLogger.changeLoggerDir(shipped, copy));
        String text = new String(Files.readAllBytes(Paths.get(copy)), StandardCharsets.UTF_8);
        // Backslashes are doubled because properties files treat a backslash as an escape, so the
        // path appears escaped in the written file.
        String expected = "java.util.logging.FileHandler.pattern = "
                + PCUtil.getUserAppDataDir().replace("\\", "\\\\") + "logs\\\\loging.log";
        assertTrue(text.contains(expected), text);
        assertFalse(text.contains("pattern = logs/loging.log"));
        // an existing copy is kept
        assertEquals(copy, AppLogger.changeLoggerDir("/no/such/file", copy));

        Path noPattern = Files.write(dir.resolve("plain.properties"), "handlers=\n".getBytes(StandardCharsets.UTF_8));
        String target = dir.resolve("out.properties").toString();
        // A source without a pattern line gives null and creates no target file.
        assertNull(AppLogger.changeLoggerDir(noPattern.toString(), target));
        assertFalse(Files.exists(Paths.get(target)));
    }
}
