/*
 * Supplies the P-521 curve, its SSH names and SHA-512 to SshEcdsaNistpPrivateKey, which parses,
 * encodes and signs with them; the public key it hands out shares the same point and domain.
 */
package com.enterprisedt.net.j2ssh.transport.publickey.ecdsa;

import com.enterprisedt.bouncycastle.asn1.nist.NISTNamedCurves;
import com.enterprisedt.bouncycastle.asn1.x9.X9ECParameters;
import com.enterprisedt.bouncycastle.crypto.Digest;
import com.enterprisedt.bouncycastle.crypto.digests.SHA512Digest;
import com.enterprisedt.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

import java.math.BigInteger;

/**
 * Implements the NIST secp521r1 ECDSA private key.
 */
public class SshEcdsaNistp521PrivateKey extends SshEcdsaNistpPrivateKey {

    public SshEcdsaNistp521PrivateKey(ECPublicKeyParameters pubkeyParams, BigInteger d) {
        super(pubkeyParams, d);
    }

    /**
     * Constructor
     *
     * @param encoded the encoded private key blob
     * @throws InvalidSshKeyException if an error occurs decoding the
     *         encoded key
     */
    public SshEcdsaNistp521PrivateKey(byte[] encoded) throws InvalidSshKeyException {
        // The superclass constructor calls getKeyFormatName and getCurve before this object is
        // fully built; they read no instance state, so they still return the right values.
        super(encoded);
    }

    protected X9ECParameters getCurve() {
        return NISTNamedCurves.getByName("P-521");
    }

    protected String getCurveName() {
        return "nistp521";
    }

    public String getKeyFormatName() {
        return SshKeyPairFactory.ECDSA_SHA2_NISTP521;
    }

    public String getKeyAlgorithmName() {
        return SshKeyPairFactory.ECDSA_SHA2_NISTP521;
    }

    public void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException {
        // The name is fixed by the class, so every call throws, whatever the argument.
        throw new InvalidSshKeyException("Key algorithm must be set to ECDSA_SHA2_NISTP521");
    }

    public int getBitLength() {
        return 521;
    }

    protected Digest getDigest() {
        // Returns a new digest on each call, because generateSignature needs one for the nonce
        // calculator and a second for the message hash.
        return new SHA512Digest();
    }

    public SshPublicKey getPublicKey() {
        // getEncoded writes this key's blob before d, so its header sets the private encoding's
        // header.
        return new SshEcdsaNistp521PublicKey(pubkeyParams);
    }
}
