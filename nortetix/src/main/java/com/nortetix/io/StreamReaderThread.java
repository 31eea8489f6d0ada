package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream on its own thread until it ends, handing each chunk read to {@link #receivedChunk}.
 */
public abstract class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());

    private final InputStream in;

    public StreamReaderThread(InputStream in) {
        super("StreamReaderThread");
        this.in = in;
        setDaemon(true);
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[8192];
        try {
            int readSize;
            while ((readSize = in.read(buffer)) != -1) {
                receivedChunk(buffer, readSize);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Error while reading stream", e);
        }
    }

    /** @param buffer holds the chunk in its first readSize bytes, and is reused for the next one */
    protected abstract void receivedChunk(byte[] buffer, int readSize) throws IOException;
}
