package com.enterprisedt.net.j2ssh.transport.publickey.ecdsa;

import com.enterprisedt.bouncycastle.asn1.x9.X9ECParameters;
import com.enterprisedt.bouncycastle.crypto.Digest;
import com.enterprisedt.bouncycastle.crypto.params.ECDomainParameters;
import com.enterprisedt.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.enterprisedt.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.enterprisedt.bouncycastle.crypto.signers.ECDSASigner;
import com.enterprisedt.bouncycastle.crypto.signers.HMacDSAKCalculator;
import com.enterprisedt.bouncycastle.math.ec.ECPoint;
import com.enterprisedt.net.j2ssh.io.ByteArrayReader;
import com.enterprisedt.net.j2ssh.io.ByteArrayWriter;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPrivateKey;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Represents a ECDSA private key (ECPrivateKeyParameters from BC) with common
 * functionality for the three different parameter suites (nistp256-521).
 */
public abstract class SshEcdsaNistpPrivateKey extends SshPrivateKey {

    /**
     * The logger
     */
    private static Logger logger = Logger.getLogger("SshEcdsaNistpPrivateKey");

    /**
     * Either constructor sets both fields; encoding, signing, equals and hashCode all dereference
     * them.
     */
    protected ECPublicKeyParameters pubkeyParams;
    protected BigInteger d;

    /**
     * Constructor
     *
     * @param pubkeyParams
     * @param d
     */
    public SshEcdsaNistpPrivateKey(ECPublicKeyParameters pubkeyParams, BigInteger d) {
        this.pubkeyParams = pubkeyParams;
        this.d = d;
    }

    public BigInteger getD() {
        return d;
    }

    /**
     * Constructor
     *
     * @param encoded the encoded private key blob
     * @throws InvalidSshKeyException if an error occurs decoding the
     *         encoded key
     */
    public SshEcdsaNistpPrivateKey(byte[] encoded) throws InvalidSshKeyException {
        // Reads format name, curve name, Q as a binary string, then d as an mpint, in that order.
        try {
            // Create a reader for the algorithm
            ByteArrayReader reader = new ByteArrayReader(encoded);

            String header = reader.readString(SshKeyPairFactory.MAX_ALGORITHM_NAME_LEN);

            // The header is read with a length cap and must exactly match the format name.
            if (!header.equals(getKeyFormatName())) {
                String err = "Header '" + header + "' does not match algorithm '"
                        + getKeyFormatName() + "'";
                logger.error(err);
                throw new InvalidSshKeyException(err);
            }

            // get curve domain parameters
            X9ECParameters params = getCurve();

            // skip the curve name
            reader.readString();

            // Create the Q parameter
            ECPoint q = params.getCurve().decodePoint(reader.readBinaryString());
            // The domain comes from the subclass curve, not from the skipped curve name in the
            // blob.
            ECDomainParameters domain = new ECDomainParameters(params.getCurve(),
                    params.getG(),
                    params.getN(),
                    params.getH(),
                    params.getSeed());

            this.pubkeyParams = new ECPublicKeyParameters(q, domain);

            // Create the X parameter
            this.d = reader.readBigInteger();

        } catch (InvalidSshKeyException ex) {
            // Rethrown as is so the header message survives; any other failure, such as a bad
            // point or a truncated blob, becomes a generic error with the cause only logged.
            throw ex;
        } catch (Exception ex) {
            String err = "Failed to create private key";
            logger.error(err, ex);
            throw new InvalidSshKeyException(err);
        }
    }

    /**
     * Get the curve domain parameters based on the key type.
     *
     * @return the curve domain parameters
     */
    protected abstract X9ECParameters getCurve();

    /**
     * Get the name (nistp256-521) based on the key type.
     *
     * @return a string representation of the curve name
     */
    protected abstract String getCurveName();



    /**
     * Get the message digest algorithm based on the key type.
     *
     * @return the message digest algorithm
     */
    protected abstract Digest getDigest();

    /**
     * Equality and the hash use only d, so keys with the same scalar are equal whatever their
     * point; a null d throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if(obj instanceof SshEcdsaNistpPrivateKey) {
            return d.equals(((SshEcdsaNistpPrivateKey)obj).getD());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return d.hashCode();
    }

    /**
     * Writes the public key blob (format name, curve name, Q) as raw bytes without a length
     * prefix, then d: the form the byte[] constructor reads. Returns null instead of throwing on
     * IOException.
     */
    public byte[] getEncoded() {
        try {
            // Create the top level writer
            ByteArrayWriter writer = new ByteArrayWriter();
            writer.write(getPublicKey().getEncoded());
            writer.writeBigInteger(d);
            return writer.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Output is string format name followed by string blob (mpint r, mpint s). Any failure returns
     * null, so callers must check.
     */
    public byte[] generateSignature(byte[] data) {
        try {
            // HMacDSAKCalculator derives k from d and the hash, so the same data always yields the
            // same signature.
            ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(getDigest()));
            signer.init(true, new ECPrivateKeyParameters(d, pubkeyParams.getParameters()));

            // A second digest instance is used because the nonce calculator holds its own.
            Digest digest = getDigest();
            digest.update(data, 0, data.length);
            byte[] hash = new byte[digest.getDigestSize()];

            digest.doFinal(hash, 0);

            BigInteger[] sig = signer.generateSignature(hash);

            byte[] sigBlob = encodeSignature(sig[0], sig[1]);

            ByteArrayWriter writer = new ByteArrayWriter();
            writer.writeString(getKeyFormatName());
            writer.writeBinaryString(sigBlob);

            return writer.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Each value is written as an SSH mpint, length-prefixed.
     */
    private byte[] encodeSignature(BigInteger r, BigInteger s) throws IOException {

        ByteArrayWriter w = new ByteArrayWriter();
        w.writeBigInteger(r);
        w.writeBigInteger(s);

        return w.toByteArray();
    }
}
