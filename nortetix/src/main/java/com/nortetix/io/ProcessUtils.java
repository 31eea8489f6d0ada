package com.nortetix.io;

import com.nortetix.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Runs external commands and looks up running processes.
 */
public class ProcessUtils {

    /**
     * @param environment variables set on top of this process's own, or null
     * @return everything the command wrote to its standard output
     * @throws ProcessExecutionException if the command ends with a non-zero exit code
     */
    public static byte[] doShellCommand(String[] command, @Nullable Map<String, String> environment, @Nullable File workingDirectory)
            throws IOException, ProcessExecutionException, InterruptedException {
        final ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        final Process process = builder.start();
        process.getOutputStream().close();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ByteArrayOutputStream error = new ByteArrayOutputStream();
        final Thread outputReader = drain(process.getInputStream(), output);
        final Thread errorReader = drain(process.getErrorStream(), error);
        try {
            final int exitCode = process.waitFor();
            outputReader.join();
            errorReader.join();
            if (exitCode != 0) {
                throw new ProcessExecutionException(command, exitCode, output.toString(Charset.defaultCharset()), error.toString(Charset.defaultCharset()));
            }
            return output.toByteArray();
        } finally {
            process.destroy();
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }

    private static Thread drain(InputStream in, ByteArrayOutputStream out) {
        final Thread reader = new StreamReaderThread(in) {
            @Override
            protected void receivedChunk(byte[] buffer, int readSize) {
                out.write(buffer, 0, readSize);
            }
        };
        reader.start();
        return reader;
    }

    /**
     * @return the ids of running processes whose name contains processName and whose command line
     * contains commandLineText: from ps on Mac and Linux, wmic on Windows
     */
    public static List<String> findPids(String processName, String commandLineText)
            throws IOException, ProcessExecutionException, InterruptedException {
        final List<String> result = new ArrayList<>();
        if (Platform.current.unixLike) {
            // names and command lines are read separately, since either can hold spaces
            final Map<String, String> names = psColumn("comm");
            final Map<String, String> commandLines = psColumn("args");
            for (Map.Entry<String, String> entry : names.entrySet()) {
                final String commandLine = commandLines.get(entry.getKey());
                if (entry.getValue().contains(processName) && commandLine != null && commandLine.contains(commandLineText)) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }
        final String[] command = {"wmic", "PROCESS", "where", "name like '%" + processName + "%'", "GET", "Processid,Caption,Commandline"};
        final String[] lines = new String(doShellCommand(command, null, null), Charset.defaultCharset()).split("\r*\n");
        // wmic prints a table whose columns are in alphabetical order; the header gives where each starts
        int captionStart = -1, commandLineStart = -1, pidStart = -1;
        for (String line : lines) {
            if (pidStart == -1) {
                final String header = line.toLowerCase(Locale.ROOT);
                captionStart = header.indexOf("caption");
                commandLineStart = header.indexOf("commandline");
                pidStart = captionStart == -1 || commandLineStart == -1 ? -1 : header.indexOf("processid");
                continue;
            }
            final String caption = column(line, captionStart, commandLineStart);
            final String pid = column(line, pidStart, line.length());
            if (!pid.isEmpty() && caption.toLowerCase(Locale.ROOT).contains(processName.toLowerCase(Locale.ROOT))
                    && column(line, commandLineStart, pidStart).contains(commandLineText)) {
                result.add(pid);
            }
        }
        return result;
    }

    /** @return the given ps column of every process, keyed by pid */
    private static Map<String, String> psColumn(String column) throws IOException, ProcessExecutionException, InterruptedException {
        final Map<String, String> result = new HashMap<>();
        final String listing = new String(doShellCommand(new String[] {"ps", "-A", "-ww", "-o", "pid=", "-o", column + "="}, null, null), Charset.defaultCharset());
        for (String line : listing.split("\n")) {
            final String[] pidAndValue = line.trim().split(" +", 2);
            if (!pidAndValue[0].isEmpty()) {
                result.put(pidAndValue[0], pidAndValue.length > 1 ? pidAndValue[1] : "");
            }
        }
        return result;
    }

    private static String column(String line, int start, int end) {
        return start >= line.length() ? "" : line.substring(start, Math.min(end, line.length())).trim();
    }
}
