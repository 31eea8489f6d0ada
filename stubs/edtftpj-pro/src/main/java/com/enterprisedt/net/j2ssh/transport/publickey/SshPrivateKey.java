// Stand-in for edtFTPj/PRO's SshPrivateKey: what the ECDSA private keys implement.
package com.enterprisedt.net.j2ssh.transport.publickey;

public abstract class SshPrivateKey {

    public abstract String getKeyFormatName();

    public abstract String getKeyAlgorithmName();

    public abstract void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException;

    public abstract int getBitLength();

    public abstract byte[] getEncoded();

    public abstract byte[] generateSignature(byte[] data);

    public abstract SshPublicKey getPublicKey();
}
