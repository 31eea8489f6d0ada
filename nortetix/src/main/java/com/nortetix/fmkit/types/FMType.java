/*
 * Values that can give their data as a string, given a PluginContext.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public interface FMType {

    String getStringData(PluginContext context);
}
