/*
 * Holds a fixed string as an FMType; the context given to the constructor and to getStringData is
 * not used.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public class FMText implements FMType {

    private final String text;

    public FMText(PluginContext context, String text) {
        this.text = text;
    }

    @Override
    public String getStringData(PluginContext context) {
        return text;
    }
}
