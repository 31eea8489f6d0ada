/*
 * Stand-in for com.enterprisedt.net.j2ssh.transport.publickey.SshPrivateKey of edtFTPj/PRO, which
 * no registry serves: declares what the ECDSA private key classes implement.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * An SSH private key.
 */
public abstract class SshPrivateKey {

    public abstract String getKeyFormatName();

    public abstract String getKeyAlgorithmName();

    public abstract void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException;

    public abstract int getBitLength();

    /**
     * The private key blob in SSH wire encoding.
     */
    public abstract byte[] getEncoded();

    /**
     * The SSH signature blob for the data.
     */
    public abstract byte[] generateSignature(byte[] data);

    public abstract SshPublicKey getPublicKey();
}
