package com.nortetix.license.client;

/**
 * Another copy on the local network runs with the same license.
 */
public class LicenseConflictException extends Exception {

    public LicenseConflictException(String message) {
        super(message);
    }
}
