package com.nortetix.shared;

import java.util.logging.Logger;

/**
 * Logs how long each step of a task takes: the time since the previous mark at each mark, and the
 * total at stop.
 */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long startTime;
    private long lastMarkTime;
    private String lastMark;

    public DebugTimer(String name) {
        this.name = name;
        this.startTime = System.currentTimeMillis();
        this.lastMarkTime = startTime;
        this.lastMark = "start";
        log.info(name + ": started");
    }

    /**
     * Logs the time spent since the previous mark (or the start), and begins a new step.
     * @param label what the step starting now does
     */
    public void markTime(String label) {
        final long now = System.currentTimeMillis();
        log.info(name + ": " + lastMark + " took " + (now - lastMarkTime) + " ms; now " + label);
        lastMarkTime = now;
        lastMark = label;
    }

    /**
     * Logs the time of the last step and the total time since the timer was made.
     */
    public void stop() {
        final long now = System.currentTimeMillis();
        log.info(name + ": " + lastMark + " took " + (now - lastMarkTime) + " ms; total " + (now - startTime) + " ms");
    }
}
