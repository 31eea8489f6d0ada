package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public class FMNumber implements FMType {

    private final long value;

    public FMNumber(long value) {
        this.value = value;
    }

    @Override
    public String getStringData(PluginContext context) {
        return Long.toString(value);
    }
}
