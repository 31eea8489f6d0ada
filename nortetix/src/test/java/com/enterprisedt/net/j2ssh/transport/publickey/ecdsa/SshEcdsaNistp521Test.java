/*
 * Checks the P-521 ECDSA SSH key classes against a public key made by OpenSSH and against the
 * JDK's EC provider. makeKeyPair builds one secp521r1 pair before all tests and encodes it as an
 * SSH private blob, with q reused by publicBlob. jdkVerifies lets the JDK check signatures that
 * the library makes. The tests cover a decode-and-encode round trip, tampered data, a relabelled
 * signature, and blobs with a wrong format or curve name.
 */
package com.enterprisedt.net.j2ssh.transport.publickey.ecdsa;

import com.enterprisedt.bouncycastle.asn1.ASN1Encodable;
import com.enterprisedt.bouncycastle.asn1.ASN1Integer;
import com.enterprisedt.bouncycastle.asn1.DERSequence;
import com.enterprisedt.bouncycastle.asn1.nist.NISTNamedCurves;
import com.enterprisedt.net.j2ssh.io.ByteArrayReader;
import com.enterprisedt.net.j2ssh.io.ByteArrayWriter;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeySignatureException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPrivateKey;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class SshEcdsaNistp521Test {

    private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    /** The base64 part of a public key that OpenSSH's ssh-keygen made. */
    private static final String OPENSSH_KEY = "AAAAE2VjZHNhLXNoYTItbmlzdHA1MjEAAAAIbmlzdHA1MjEAAACFBAEOVUKLqh6/EetBec1D1hmUYei64EqciEc0zls+xSMF9Apk52DakuDZdVVzae5BYsa0G7BQ64oAxAaCIv7CLjowzQGiUYV9Y7HhZh8OgS+CIftycXLrrf6FMryonGrdS8VqsrdVBiKkzZyYI6x8f9WB4YLzlw/EkHMI0fdmB5HjcbW2bA==";

    /**
     * Set once in makeKeyPair and shared, unchanged, by every test.
     */
    private static KeyPair jdkPair;
    private static byte[] q;
    private static byte[] privateBlob;

    /** A JDK secp521r1 key pair, and its private key blob: format name, curve name, Q, mpint d. */
    @BeforeAll
    static void makeKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp521r1"));
        jdkPair = generator.generateKeyPair();
        final ECPoint w = ((ECPublicKey) jdkPair.getPublic()).getW();
        // The JDK point is re-encoded through the P-521 curve in uncompressed form, the form the
        // SSH blob carries as Q.
        q = NISTNamedCurves.getByName("P-521").getCurve()
                .createPoint(w.getAffineX(), w.getAffineY()).getEncoded(false);
        final ByteArrayWriter writer = new ByteArrayWriter();
        writer.write(publicBlob("ecdsa-sha2-nistp521", "nistp521"));
        // getS is the private scalar d, written as an mpint after the three public fields.
        writer.writeBigInteger(((ECPrivateKey) jdkPair.getPrivate()).getS());
        privateBlob = writer.toByteArray();
    }

    private static byte[] publicBlob(String formatName, String curveName) throws Exception {
        final ByteArrayWriter writer = new ByteArrayWriter();
        writer.writeString(formatName);
        writer.writeString(curveName);
        writer.writeBinaryString(q);
        return writer.toByteArray();
    }

    /** Turns the SSH signature blob (name, (mpint r, mpint s)) into DER for the JDK. */
    private static boolean jdkVerifies(byte[] sshSignature) throws Exception {
        final ByteArrayReader reader = new ByteArrayReader(sshSignature);
        assertEquals("ecdsa-sha2-nistp521", reader.readString());
        final ByteArrayReader rs = new ByteArrayReader(reader.readBinaryString());
        // SSH holds r and s as mpints inside a nested string, while the JDK expects a DER SEQUENCE
        // of two INTEGERs.
        final byte[] der = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(rs.readBigInteger()), new ASN1Integer(rs.readBigInteger())}).getEncoded();
        // SHA-512 is the hash paired with ecdsa-sha2-nistp521, so passing here shows the library
        // hashed and signed as the JDK expects.
        final Signature verifier = Signature.getInstance("SHA512withECDSA");
        verifier.initVerify(jdkPair.getPublic());
        verifier.update(DATA);
        return verifier.verify(der);
    }

    @Test
    void openSshPublicKeyDecodesAndEncodesBack() throws Exception {
        final byte[] blob = Base64.getDecoder().decode(OPENSSH_KEY);
        // Decoding then encoding must return the exact bytes, so no field is reordered or
        // re-padded.
        assertArrayEquals(blob, new SshEcdsaNistp521PublicKey(blob).getEncoded());
    }

    @Test
    void decodedPrivateKeySignsAndPublicKeyAndJdkVerify() throws Exception {
        final SshPrivateKey key = new SshEcdsaNistp521PrivateKey(privateBlob);
        final SshPublicKey publicKey = key.getPublicKey();
        // The private key must also re-encode to the very blob built in makeKeyPair.
        assertArrayEquals(privateBlob, key.getEncoded());
        final byte[] signature = key.generateSignature(DATA);
        assertTrue(publicKey.verifySignature(signature, DATA));
        assertTrue(jdkVerifies(signature));

        final byte[] changed = DATA.clone();
        // Flipping one bit of byte 3 changes the signed text, so verification must return false
        // rather than throw.
        changed[3] ^= 1;
        assertFalse(publicKey.verifySignature(signature, changed));

        // The same r and s under another algorithm name.
        final ByteArrayReader reader = new ByteArrayReader(signature);
        reader.readString();
        final ByteArrayWriter writer = new ByteArrayWriter();
        // Only the name changes, to the P-384 one; the key must refuse it with an exception
        // instead of returning false.
        writer.writeString("ecdsa-sha2-nistp384");
        writer.writeBinaryString(reader.readBinaryString());
        assertThrows(InvalidSshKeySignatureException.class, () -> publicKey.verifySignature(writer.toByteArray(), DATA));
    }

    @Test
    void blobsWithWrongHeaderOrCurveAreRefused() throws Exception {
        // Both key classes must refuse the wrong format name; the private constructor is given
        // only the public fields here.
        final byte[] wrongHeader = publicBlob("ecdsa-sha2-nistp256", "nistp521");
        assertThrows(InvalidSshKeyException.class, () -> new SshEcdsaNistp521PublicKey(wrongHeader));
        assertThrows(InvalidSshKeyException.class, () -> new SshEcdsaNistp521PrivateKey(wrongHeader));
        // Here the format name is right but the curve name is not, so the curve field is checked
        // on its own.
        final byte[] wrongCurve = publicBlob("ecdsa-sha2-nistp521", "nistp256");
        assertThrows(InvalidSshKeyException.class, () -> new SshEcdsaNistp521PublicKey(wrongCurve));
    }
}
