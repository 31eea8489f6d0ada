// Stand-in for edtFTPj/PRO's InvalidSshKeyException.
package com.enterprisedt.net.j2ssh.transport.publickey;

public class InvalidSshKeyException extends Exception {

    public InvalidSshKeyException(String msg) {
        super(msg);
    }

    public InvalidSshKeyException(Throwable cause) {
        super(cause);
    }
}
