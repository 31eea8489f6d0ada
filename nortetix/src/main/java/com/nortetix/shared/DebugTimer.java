package com.nortetix.shared;

import java.util.logging.Logger;

/**
 * Logs how long each step of a task takes, and the total at stop.
 */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long startTime = System.currentTimeMillis();
    private long lastMarkTime = startTime;
    private String lastMark = "start";

    public DebugTimer(String name) {
        this.name = name;
        log.info(name + ": started");
    }

    /** @param label what the step starting now does */
    public void markTime(String label) {
        final long now = System.currentTimeMillis();
        log.info(name + ": " + lastMark + " took " + (now - lastMarkTime) + " ms; now " + label);
        lastMarkTime = now;
        lastMark = label;
    }

    public void stop() {
        final long now = System.currentTimeMillis();
        log.info(name + ": " + lastMark + " took " + (now - lastMarkTime) + " ms; total " + (now - startTime) + " ms");
    }
}
