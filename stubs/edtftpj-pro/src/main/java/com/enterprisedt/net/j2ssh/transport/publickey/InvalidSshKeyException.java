/*
 * Stand-in for com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException of
 * edtFTPj/PRO, which no registry serves.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * A key blob or key setting that cannot be used.
 */
public class InvalidSshKeyException extends Exception {

    public InvalidSshKeyException(String msg) {
        super(msg);
    }

    public InvalidSshKeyException(Throwable cause) {
        super(cause);
    }
}
