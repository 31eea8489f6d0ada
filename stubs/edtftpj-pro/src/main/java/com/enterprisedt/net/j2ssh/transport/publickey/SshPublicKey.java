// Stand-in for edtFTPj/PRO's SshPublicKey: what the ECDSA public keys implement.
package com.enterprisedt.net.j2ssh.transport.publickey;

/**
 * Declares only abstract accessors for key names, bit length and encoding, plus signature
 * verification; subclasses supply every behaviour.
 */
public abstract class SshPublicKey {

    public abstract String getKeyFormatName();

    public abstract String getKeyAlgorithmName();

    public abstract void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException;

    public abstract int getBitLength();

    public abstract byte[] getEncoded();

    public abstract boolean verifySignature(byte[] signature, byte[] data)
            throws InvalidSshKeySignatureException;
}
