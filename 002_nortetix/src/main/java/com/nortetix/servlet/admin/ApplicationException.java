package com.nortetix.servlet.admin;

/**
 * Thrown by the daemon when an application or Tomcat task fails; sent to RMI clients, so it must
 * stay serializable.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
