package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;

import org.jetbrains.annotations.Nullable;

/**
 * Returned by RemoteDaemon.getInfo over RMI, so every field must stay serializable;
 * serialVersionUID must change when the field layout changes incompatibly.
 */
public class DaemonInfo implements Serializable {

    private static final long serialVersionUID = 3L;

    /** Daemon version */
    public BigDecimal version;

    public int tomcatPort;

    public File dir360Works;

    public String currentStatus;

    /**
     * May be null if the daemon startup has failed and the RMI server
     * is not up at the moment.
     */
    @Nullable
    public InetAddress daemonAddress;

    /**
     * Reports errors when trying to start the server.
     * When not null, some of the data can be inaccurate.
     */
    public Throwable startupError;

}
