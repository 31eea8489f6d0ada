package com.enterprisedt.net.j2ssh.transport.publickey.ecdsa;

import com.enterprisedt.bouncycastle.asn1.nist.NISTNamedCurves;
import com.enterprisedt.bouncycastle.asn1.x9.X9ECParameters;
import com.enterprisedt.bouncycastle.crypto.Digest;
import com.enterprisedt.bouncycastle.crypto.digests.SHA512Digest;
import com.enterprisedt.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;

/**
 * Implements the secp521r1 ECDSA/SHA2-NISTP521 public key.
 *
 * From OpenSSH docs:
 *
 * ecdsa-sha2-nistp521 ::= Signing with nistp521.
 * All four signing/verification algorithms must be provided. The
 * nistp521 is a 521-bit Elliptic Curve over a prime field and is
 * defined in [RFC5656].
 *
 * A nistp521 signature blob MUST be encoded as follows:
 *
 *   string    "ecdsa-sha2-nistp521"
 *   string    ecdsa_signature_blob
 *
 * The ecdsa_signature_blob value has the following specific
 * encoding:
 *
 *   mpint    r
 *   mpint    s
 *
 * Where the string "ecdsa-sha2-nistp521" is the name of the
 * algorithm. (These values are taken directly from Section 3.1 of
 * [RFC5656].)
 *
 * A nistp521 public key must be encoded as follows:
 *
 *    string    "ecdsa-sha2-nistp521"
 *    string    Q
 *
 * The string Q is the encoding of nistp521 point Q (defined in
 * [RFC5656] Section 3.1).
 *
 * RecFC 5656 (Section 3.1)
 * ------------------------
 *
 * From RFC5656, the following textual identifier labels are used for
 * ECDSA public key algorithms, where each is associated with the given
 * ECDSA public key algorithm and reference curve.
 *
 *    Identifier Label    Public Key Algorithm        Reference Curve
 *    ----------------    --------------------       ------------------
 *    nistp256            ecdsa-sha2-nistp256        SEC 2 recommended
 *    nistp384            ecdsa-sha2-nistp384        SEC 2 recommended
 *    nistp521            ecdsa-sha2-nistp521        SEC 2 recommended
 *
 *
 * RFC 5656 (Section 3.3)
 * ------------------------
 * The string Q always takes the form of a point in the field, without
 * compression.  Compliant applications MUST implement both the client
 * and the server portion of this standard.
 */
public class SshEcdsaNistp521PublicKey extends SshEcdsaNistpPublicKey {

    /**
     * On this path the base class curve field stays null; only the byte[] constructor records a
     * parsed curve name.
     */
    public SshEcdsaNistp521PublicKey(ECPublicKeyParameters pubkeyParams) {
        super(pubkeyParams);
    }

    /**
     * Expects the blob string "ecdsa-sha2-nistp521", string "nistp521", string Q; the base
     * constructor rejects any other header or curve name.
     */
    public SshEcdsaNistp521PublicKey(byte[] encoded)
            throws InvalidSshKeyException {
        super(encoded);
    }

    /**
     * P-521 must stay paired with getCurveName's "nistp521": the blob is checked against the name,
     * but Q is decoded on this curve.
     */
    protected X9ECParameters getCurve() {
        return NISTNamedCurves.getByName("P-521");
    }

    public String getKeyFormatName() {
        return SshKeyPairFactory.ECDSA_SHA2_NISTP521;
    }

    public String getKeyAlgorithmName() {
        return SshKeyPairFactory.ECDSA_SHA2_NISTP521;
    }

    /**
     * The algorithm name is fixed for this class, so any change is refused.
     */
    public void setKeyAlgorithmName(String algorithmName) throws InvalidSshKeyException {
        throw new InvalidSshKeyException("Key algorithm must be set to ECDSA_SHA2_NISTP521");
    }

    /**
     * 521 is not a multiple of 8, so each coordinate takes (521 + 7) / 8 = 66 bytes and an
     * uncompressed Q is 1 + 66 + 66 = 133 bytes.
     */
    public int getBitLength() {
        return 521;
    }


    /**
     * Must match the private key's digest, or signatures from it will not verify.
     */
    protected Digest getDigest() {
        return new SHA512Digest();
    }

    public String getCurveName() {
        return "nistp521";
    }
}
