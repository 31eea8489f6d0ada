package com.nortetix.servlet.admin;

/**
 * Thrown by the daemon when an application or Tomcat task fails; sent to RMI clients.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
