package com.enterprisedt.net.j2ssh.transport.publickey.ecdsa;

import com.enterprisedt.bouncycastle.asn1.ASN1Integer;
import com.enterprisedt.bouncycastle.asn1.x9.X9ECParameters;
import com.enterprisedt.bouncycastle.crypto.Digest;
import com.enterprisedt.bouncycastle.crypto.params.ECDomainParameters;
import com.enterprisedt.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.enterprisedt.bouncycastle.crypto.signers.ECDSASigner;
import com.enterprisedt.bouncycastle.math.ec.ECPoint;
import com.enterprisedt.net.j2ssh.io.ByteArrayReader;
import com.enterprisedt.net.j2ssh.io.ByteArrayWriter;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeySignatureException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Represents an ECDSA public key (ECPublicKeyParameters from BC) with common
 * functionality for the three different parameter suites (nistp256-521).
 */
public abstract class SshEcdsaNistpPublicKey extends SshPublicKey {

    /**
     * The logger
     */
    private static Logger logger = Logger.getLogger("SshEcdsaNistpPublicKey");

    /**
     * Only the byte[] constructor sets this.
     */
    protected ECPublicKeyParameters pubkeyParams;
    protected String curve;

    /**
     * Constructor
     *
     * @param pubkeyParams
     */
    public SshEcdsaNistpPublicKey(ECPublicKeyParameters pubkeyParams) {
        this.pubkeyParams = pubkeyParams;
    }

    public ECPublicKeyParameters getPublicKeyParameters() {
        return pubkeyParams;
    }

    /**
     * Constructor
     *
     * @param encoded a byte array representing an encoded ECPublicKey
     * @throws InvalidSshKeyException
     */
    public SshEcdsaNistpPublicKey(byte[] encoded) throws InvalidSshKeyException {

        // Create a reader for the algorithm
        try {
            // Reads three strings in order: format name, curve name, then Q in uncompressed form.
            ByteArrayReader reader = new ByteArrayReader(encoded);

            // 1. "ecdsa-sha2-nistpXXX" (where XXX is 256-521)
            String header = reader.readString(SshKeyPairFactory.MAX_ALGORITHM_NAME_LEN);

            // The match is exact and case-sensitive.
            if (!header.equals(getKeyFormatName())) {
                String err = "Header '" + header + "' does not match algorithm '"
                        + getKeyFormatName() + "'";
                logger.error(err);
                throw new InvalidSshKeyException(err);
            }

            // get curve domain parameters
            X9ECParameters params = getCurve();

            // 2. nistpXXX   (where XXX is 256-521)
            this.curve = reader.readString();

            // Check to see that the curve name matches up with what we expect
            if (!this.curve.equals(getCurveName())) {
                // Rejects a blob for another nistp size before Q is decoded on this class's curve.
                throw new InvalidSshKeyException("Curve mismatch: '" + this.curve + "' != '" + getCurveName() + "'");
            }

            // 3.and Q:   "\x04" || x || y

            // Create the Q parameter
            ECPoint q = params.getCurve().decodePoint(reader.readBinaryString());
            ECDomainParameters domain = new ECDomainParameters(params.getCurve(),
                    params.getG(),
                    params.getN(),
                    params.getH(),
                    params.getSeed());

            this.pubkeyParams = new ECPublicKeyParameters(q, domain);

        } catch (IOException ex) {
            // Only IOException is wrapped; runtime errors from point decoding reach the caller
            // unwrapped.
            logger.error("SshEcdsaNistpPublicKey()", ex);
            throw new InvalidSshKeyException(ex);
        }
    }

    protected abstract X9ECParameters getCurve();

    /**
     * Get the name (nistp256-521) based on the key type.
     *
     * @return a string representation of the curve name
     */
    public abstract String getCurveName();

    /**
     * Get the message digest algorithm based on the key type.
     *
     * @return the message digest algorithm
     */
    protected abstract Digest getDigest();

    public byte[] getEncoded() {
        try {
            ByteArrayWriter writer = new ByteArrayWriter();

            writer.writeString(getKeyFormatName());
            writer.writeString(getCurveName());
            // false selects the uncompressed point form required for Q, for example 133 bytes on
            // P-521.
            writer.writeBinaryString(pubkeyParams.getQ().getEncoded(false));

            return writer.toByteArray();
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Returns false when r and s do not verify; throws for a malformed blob or a wrong algorithm
     * name.
     */
    public boolean verifySignature(byte[] signature, byte[] data) throws InvalidSshKeySignatureException {
        try {
            logger.debug("Signature length=" + signature.length);

            ByteArrayReader reader = new ByteArrayReader(signature);

            // First string should match the algorithm name
            String sigAlgorithm = new String(reader.readBinaryString());

            // The name bytes are turned into a String with the platform default charset before the
            // exact comparison.
            if (!sigAlgorithm.equals(getKeyFormatName())) {
                logger.error("Sig algorithm (" + sigAlgorithm
                        + ") does not match algorithm (" + getKeyFormatName() + ")");

                throw new InvalidSshKeySignatureException();
            }

            byte[] binSignature = reader.readBinaryString();

            // Now we are at the signature data itself. This can be verified using the SHA digest.
            final BigInteger[] decodedSig = decodeSignature(binSignature);

            // No nonce calculator is needed because verification uses no k.
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, pubkeyParams);

            // The hash must use the same digest as signing, or valid signatures fail.
            Digest digest = getDigest();
            digest.update(data, 0, data.length);

            byte[] hash = new byte[digest.getDigestSize()];

            digest.doFinal(hash, 0);

            return signer.verifySignature(hash, decodedSig[0], decodedSig[1]);
        } catch(IOException e) {
            String err = "Failed to read signature";
            logger.error(err, e);
            throw new InvalidSshKeySignatureException(err);
        }
    }

     /**
      * r and s are length-prefixed; getPositiveValue reads the bytes as unsigned, so an mpint's
      * leading zero byte is harmless.
      */
     private BigInteger[] decodeSignature(byte[] encoded) throws IOException {
        ByteArrayReader reader = new ByteArrayReader(encoded);

        BigInteger r = new ASN1Integer(reader.readBinaryString()).getPositiveValue();

        BigInteger s = new ASN1Integer(reader.readBinaryString()).getPositiveValue();

        return new BigInteger[] { r, s };
    }
}
