package com.nortetix.io;

import com.nortetix.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
     * Runs a command and waits for it to end.
     * @param command the program and its arguments
     * @param environment variables to set for the command on top of this process's own, or null
     * @param workingDirectory the directory to run in, or null for the current one
     * @return everything the command wrote to its standard output
     * @throws ProcessExecutionException if the command ends with a non-zero exit code
     */
    public static byte[] doShellCommand(String[] command, @Nullable Map<String, String> environment, @Nullable File workingDirectory)
            throws IOException, ProcessExecutionException, InterruptedException {
        final ProcessBuilder builder = new ProcessBuilder(command);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        builder.directory(workingDirectory);
        final Process process = builder.start();
        process.getOutputStream().close();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ByteArrayOutputStream error = new ByteArrayOutputStream();
        final StreamReaderThread outputReader = new StreamReaderThread(process.getInputStream()) {
            @Override
            protected void receivedChunk(byte[] buffer, int readSize) {
                output.write(buffer, 0, readSize);
            }
        };
        final StreamReaderThread errorReader = new StreamReaderThread(process.getErrorStream()) {
            @Override
            protected void receivedChunk(byte[] buffer, int readSize) {
                error.write(buffer, 0, readSize);
            }
        };
        outputReader.start();
        errorReader.start();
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

    /**
     * Finds running processes by name and command line, with ps on Mac and Linux and wmic on Windows.
     * @param processName text that the process name (the executable) contains
     * @param commandLineText text that the full command line contains
     * @return the process ids, empty if none match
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
        }
        else {
            final String[] command = {"wmic", "PROCESS", "where", "name like '%" + processName + "%'", "GET", "Processid,Caption,Commandline"};
            final String[] lines = new String(doShellCommand(command, null, null), Charset.defaultCharset()).split("\r*\n");
            // wmic prints a table whose header gives the start of each column
            int captionStart = -1, commandLineStart = -1, pidStart = -1;
            for (String line : lines) {
                if (captionStart == -1) {
                    final String header = line.toLowerCase(Locale.ROOT);
                    captionStart = header.indexOf("caption");
                    commandLineStart = header.indexOf("commandline");
                    pidStart = header.indexOf("processid");
                    if (captionStart == -1 || commandLineStart == -1 || pidStart == -1) {
                        captionStart = -1;
                    }
                    continue;
                }
                final String caption = wmicColumn(line, captionStart, commandLineStart, pidStart);
                final String commandLine = wmicColumn(line, commandLineStart, captionStart, pidStart);
                final String pid = wmicColumn(line, pidStart, captionStart, commandLineStart);
                if (!pid.isEmpty() && caption.toLowerCase(Locale.ROOT).contains(processName.toLowerCase(Locale.ROOT)) && commandLine.contains(commandLineText)) {
                    result.add(pid);
                }
            }
        }
        return result;
    }

    /**
     * @return the given ps column of every process, keyed by pid
     */
    private static Map<String, String> psColumn(String column) throws IOException, ProcessExecutionException, InterruptedException {
        final Map<String, String> result = new HashMap<>();
        final String listing = new String(doShellCommand(new String[] {"ps", "-A", "-ww", "-o", "pid=", "-o", column + "="}, null, null), Charset.defaultCharset());
        for (String line : listing.split("\n")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            final int space = trimmed.indexOf(' ');
            if (space == -1) {
                result.put(trimmed, "");
            }
            else {
                result.put(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
            }
        }
        return result;
    }

    /**
     * @return the trimmed text of the column at start, which ends where the next of the other columns starts
     */
    private static String wmicColumn(String line, int start, int otherStart1, int otherStart2) {
        int end = line.length();
        if (otherStart1 > start) end = Math.min(end, otherStart1);
        if (otherStart2 > start) end = Math.min(end, otherStart2);
        return start >= end ? "" : line.substring(start, end).trim();
    }
}
