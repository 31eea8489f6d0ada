/*
 * Checked, message-only exception for a registry value that cannot be found.
 */
package com.nortetix.windows;

public class NoSuchRegistryEntryException extends Exception {

    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
