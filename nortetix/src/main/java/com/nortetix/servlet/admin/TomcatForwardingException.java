/*
 * Checked exception stored in AppInfo.forwardingException, built from a message and an optional
 * cause.
 */
package com.nortetix.servlet.admin;

public class TomcatForwardingException extends Exception {

    public TomcatForwardingException(String s) {
        super(s);
    }

    public TomcatForwardingException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
