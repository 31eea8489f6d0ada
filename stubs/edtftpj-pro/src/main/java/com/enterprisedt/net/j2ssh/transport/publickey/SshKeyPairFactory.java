/*
 * Stand-in for com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory of edtFTPj/PRO,
 * which no registry serves: only the names that the ECDSA key classes read.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * SSH public key algorithm names.
 */
public class SshKeyPairFactory {

    public static final String ECDSA_SHA2_NISTP521 = "ecdsa-sha2-nistp521";

    /**
     * RFC 4251 section 6: algorithm names are at most 64 characters.
     */
    public static final int MAX_ALGORITHM_NAME_LEN = 64;
}
