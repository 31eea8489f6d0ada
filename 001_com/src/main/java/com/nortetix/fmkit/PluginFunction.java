package com.nortetix.fmkit;

/**
 * One named function of a plug-in, as the host calls it.
 */
public class PluginFunction {

    private final String name;

    public PluginFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
