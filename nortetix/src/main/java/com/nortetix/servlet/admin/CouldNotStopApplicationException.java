/*
 * Checked exception that wraps a failed application stop as its cause.
 */
package com.nortetix.servlet.admin;

public class CouldNotStopApplicationException extends Exception {
    public CouldNotStopApplicationException(Exception e) {
        super(e);
    }
}
