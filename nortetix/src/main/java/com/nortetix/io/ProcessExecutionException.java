package com.nortetix.io;

import java.util.Arrays;

/**
 * Thrown when a command ends with a non-zero exit code.
 */
public class ProcessExecutionException extends Exception {

    public ProcessExecutionException(String[] command, int exitCode, String output, String errorText) {
        super("Command " + Arrays.asList(command) + " failed with exit code " + exitCode
                + "; output: " + output + "; error: " + errorText);
    }
}
