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
 * Finds other copies on the local network that run with the same license: each copy announces the license's
 * pattern to a multicast group and listens for the announcements of the others.
 */
public class LicenseConflictChecker {

    private static final Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());

    private final byte[] pattern;
    private final int checkFrequency;
    private final InetAddress group;
    private final int port;
    private final MulticastSocket socket;
    /**
     * Tells this copy's own announcements, which it receives too, from those of other copies.
     */
    private final long instanceId = new SecureRandom().nextLong();

    /**
     * @param checkFrequency   milliseconds between announcements
     * @param timeToLive       how many network hops the announcements go; 1 stays on the local network
     * @param networkInterface the interface to use, or null for the system's default
     */
    public LicenseConflictChecker(byte[] pattern, int checkFrequency, InetAddress group, int port, int timeToLive,
                                  NetworkInterface networkInterface) throws IOException {
        this.pattern = pattern;
        this.checkFrequency = checkFrequency;
        this.group = group;
        this.port = port;
        socket = new MulticastSocket(port);
        socket.setTimeToLive(timeToLive);
        socket.setSoTimeout(checkFrequency);
        if (networkInterface != null) {
            socket.setNetworkInterface(networkInterface);
        }
        socket.joinGroup(new InetSocketAddress(group, port), networkInterface);
    }

    /**
     * Runs until the thread is interrupted or the network fails; throws as soon as another copy announces the same
     * pattern.
     */
    public void checkForConflicts() throws LicenseConflictException {
        final byte[] announcement = ByteBuffer.allocate(8 + pattern.length).putLong(instanceId).put(pattern).array();
        final byte[] buffer = new byte[announcement.length + 1];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                socket.send(new DatagramPacket(announcement, announcement.length, group, port));
                final long nextAnnouncement = System.currentTimeMillis() + checkFrequency;
                while (System.currentTimeMillis() < nextAnnouncement) {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    final ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                    if (packet.getLength() == announcement.length && data.getLong() != instanceId &&
                            Arrays.equals(Arrays.copyOfRange(buffer, 8, announcement.length), pattern)) {
                        throw new LicenseConflictException("Another copy at " + packet.getAddress() + " uses the same license");
                    }
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "License conflict check stopped: " + e, e);
        } finally {
            socket.close();
        }
    }
}
