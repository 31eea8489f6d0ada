/*
 * Holds a long as an FMType whose string data is its decimal form.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public record FMNumber(long value) implements FMType {

    @Override
    public String getStringData(PluginContext context) {
        return Long.toString(value);
    }
}
