/*
 * Runs TestProcesses in a separate JVM with ../stubs/bin first on the PATH, and checks its output
 * and exit code for each accepted argument and for an unknown one.
 */
package com.nortetix.servlet.admin;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TestProcessesTest {

    /** Runs TestProcesses as the README does, with the wmic stand-in of stubs/bin on the PATH. */
    private static String run(String argument, int exitCode) throws Exception {
        final ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", TestProcesses.class.getName(), argument).redirectErrorStream(true);
        // Putting ../stubs/bin ahead of the inherited PATH makes any command TestProcesses starts
        // resolve there first.
        builder.environment().put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        final Process process = builder.start();
        final String output = new String(process.getInputStream().readAllBytes());
        // The output is the failure message, so a wrong exit code shows what the program printed.
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    @Test
    void processListAndPid() throws Exception {
        run("processList", 0);
        assertEquals("Running with pid []\n", run("pid", 0));
        // An unknown argument prints the usage line and ends with exit code 255.
        assertEquals("Usage: processList or pid\n", run("list", 255));
    }
}
