// Stand-in for edtFTPj/PRO's SshKeyPairFactory: the names the ECDSA keys read.
package com.enterprisedt.net.j2ssh.transport.publickey;

public class SshKeyPairFactory {

    public static final String ECDSA_SHA2_NISTP521 = "ecdsa-sha2-nistp521";

    // RFC 4251 section 6
    public static final int MAX_ALGORITHM_NAME_LEN = 64;
}
