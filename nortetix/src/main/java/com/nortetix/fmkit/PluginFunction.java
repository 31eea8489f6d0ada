/*
 * Names a called plug-in function, which NortetixPlugin.invokeFunction maps to a method.
 */
package com.nortetix.fmkit;

public class PluginFunction {

    private final String name;

    public PluginFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
