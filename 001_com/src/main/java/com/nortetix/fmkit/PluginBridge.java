package com.nortetix.fmkit;

/**
 * What the host hands to a plug-in: its API version, the kind of application it is and the current calculation
 * context.
 */
public interface PluginBridge {

    int getApiVersion();

    /**
     * Below 3 for FileMaker clients; 3 and 7 for FileMaker Server, 4 and 8 for web publishing.
     */
    int getApplicationType();

    PluginContext getCurrentContext();
}
