package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public class FMText implements FMType {

    private final String text;

    /**
     * The context is the calculation the text is made for; plain text does not depend on it.
     */
    public FMText(PluginContext context, String text) {
        this.text = text;
    }

    @Override
    public String getStringData(PluginContext context) {
        return text;
    }
}
