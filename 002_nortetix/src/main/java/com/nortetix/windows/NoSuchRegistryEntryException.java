package com.nortetix.windows;

/**
 * Thrown when a registry key or value does not exist (or cannot be read).
 */
public class NoSuchRegistryEntryException extends Exception {

    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
