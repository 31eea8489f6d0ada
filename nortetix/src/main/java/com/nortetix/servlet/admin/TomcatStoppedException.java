/*
 * Checked exception that RemoteDaemon methods declare for when Tomcat is not running.
 */
package com.nortetix.servlet.admin;

public final class TomcatStoppedException extends Exception {

    public TomcatStoppedException(String s) {
        super(s);
    }
}
