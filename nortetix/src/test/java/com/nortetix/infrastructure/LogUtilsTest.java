/*
 * Turns on temporary file logging under a per-process name and checks that LogUtils finds that
 * file directly and by name prefix. It then removes every FileHandler from the root logger and
 * deletes the file, so locateLogFile finds nothing. Finally it checks that the system info text
 * names where the LogUtils class was loaded from.
 */
package com.nortetix.infrastructure;

import java.io.File;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LogUtilsTest {

    @Test
    void findsTheTempLogFile() throws Exception {
        // The pid in the name keeps concurrent builds from sharing one log file.
        final String name = "logutils-" + ProcessHandle.current().pid() + ".log";
        final File file = LogUtils.enableTempLogging(name);
        final Logger root = Logger.getLogger("");
        try {
            // A second call with the same name gives back the very same File instance.
            assertSame(file, LogUtils.enableTempLogging(name));
            assertEquals(file, LogUtils.locateLogFile());
            assertEquals(List.of(file), LogUtils.locateLogFiles("logutils-"));
        } finally {
            for (Handler handler : root.getHandlers()) {
                if (handler instanceof FileHandler) {
                    root.removeHandler(handler);
                    handler.close();
                }
            }
            file.delete();
        }
        // the console handler has no file
        assertNull(LogUtils.locateLogFile());
        assertTrue(LogUtils.getSystemInfo().contains("LogUtils class location: " + LogUtils.class.getResource("LogUtils.class")));
    }
}
