/*
 * Stand-in for com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeySignatureException of
 * edtFTPj/PRO, which no registry serves.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * A signature blob that cannot be read or is for another algorithm.
 */
public class InvalidSshKeySignatureException extends Exception {

    public InvalidSshKeySignatureException() {
        super();
    }

    public InvalidSshKeySignatureException(String msg) {
        super(msg);
    }
}
