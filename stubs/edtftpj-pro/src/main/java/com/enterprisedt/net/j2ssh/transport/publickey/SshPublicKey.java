/*
 * Stand-in for com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey of edtFTPj/PRO, which
 * no registry serves: declares what the ECDSA public key classes implement.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * An SSH public key.
 */
public abstract class SshPublicKey {

    public abstract String getKeyFormatName();

    public abstract String getKeyAlgorithmName();

    public abstract void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException;

    public abstract int getBitLength();

    /**
     * The public key blob in SSH wire encoding.
     */
    public abstract byte[] getEncoded();

    public abstract boolean verifySignature(byte[] signature, byte[] data)
            throws InvalidSshKeySignatureException;
}
