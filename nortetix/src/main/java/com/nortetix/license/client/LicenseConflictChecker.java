/*
 * Detects another running copy with the same license by multicast. The constructor joins the group
 * on one interface. checkForConflicts then loops, sending an announcement made of a random
 * per-instance id followed by the pattern, and listening until the next one is due. A received
 * packet of the same length, with another id and the same pattern, ends the loop with
 * LicenseConflictException. The socket is closed when the loop ends, so each instance can run the
 * check only once.
 */
package com.nortetix.license.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each copy announces the license's pattern to a multicast group and listens for other copies announcing it.
 */
public class LicenseConflictChecker {

    private static final Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());

    private final byte[] pattern;
    private final int checkFrequency;
    private final InetSocketAddress group;
    private final MulticastSocket socket;
    // Tells this copy's own announcements, which it receives too, from others'
    private final long instanceId = new SecureRandom().nextLong();

    /**
     * @param checkFrequency milliseconds between announcements
     */
    public LicenseConflictChecker(byte[] pattern, int checkFrequency, InetAddress group, int port, int timeToLive,
                                  NetworkInterface networkInterface) throws IOException {
        this.pattern = pattern;
        this.checkFrequency = checkFrequency;
        this.group = new InetSocketAddress(group, port);
        socket = new MulticastSocket(port);
        socket.setTimeToLive(timeToLive);
        // The receive timeout equals the announcement interval, so a quiet network still returns
        // to sending after about checkFrequency milliseconds.
        socket.setSoTimeout(checkFrequency);
        socket.joinGroup(this.group, networkInterface);
    }

    /**
     * Runs until the thread is interrupted or the network fails.
     */
    public void checkForConflicts() throws LicenseConflictException {
        // Layout is the 8-byte big-endian instanceId, then the pattern bytes; a 16-byte pattern
        // gives a 24-byte announcement.
        final byte[] announcement = ByteBuffer.allocate(8 + pattern.length).putLong(instanceId).put(pattern).array();
        // One byte larger than an announcement, so a longer packet reports a larger length and is
        // rejected instead of being cut to the same size.
        final byte[] buffer = new byte[announcement.length + 1];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                socket.send(new DatagramPacket(announcement, announcement.length, group));
                final long nextAnnouncement = System.currentTimeMillis() + checkFrequency;
                while (System.currentTimeMillis() < nextAnnouncement) {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    // The id check skips this copy's own looped-back packets; the pattern
                    // comparison starts after the 8 id bytes.
                    if (packet.getLength() == announcement.length && ByteBuffer.wrap(buffer).getLong() != instanceId &&
                            Arrays.equals(buffer, 8, announcement.length, pattern, 0, pattern.length)) {
                        throw new LicenseConflictException("Another copy at " + packet.getAddress() + " uses the same license");
                    }
                }
            }
        } catch (IOException e) {
            // Network errors end the check without a conflict; only LicenseConflictException
            // reaches the caller.
            log.log(Level.WARNING, "License conflict check stopped: " + e, e);
        } finally {
            socket.close();
        }
    }
}
