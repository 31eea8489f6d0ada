// Stand-in for edtFTPj/PRO's InvalidSshKeySignatureException.
package com.enterprisedt.net.j2ssh.transport.publickey;

public class InvalidSshKeySignatureException extends Exception {

    public InvalidSshKeySignatureException() {
    }

    public InvalidSshKeySignatureException(String msg) {
        super(msg);
    }
}
