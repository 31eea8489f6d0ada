package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/**
 * A value passed between FileMaker and a plug-in.
 */
public interface FMType {

    String getStringData(PluginContext context);
}
