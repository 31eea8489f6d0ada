/*
 * Signals that another copy was found announcing the same license.
 */
package com.nortetix.license.client;

public class LicenseConflictException extends Exception {

    public LicenseConflictException(String message) {
        super(message);
    }
}
