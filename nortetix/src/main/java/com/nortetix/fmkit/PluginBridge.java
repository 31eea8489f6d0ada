package com.nortetix.fmkit;

public interface PluginBridge {

    int getApiVersion();

    /**
     * Below 3 for FileMaker clients; 3 and 7 for FileMaker Server, 4 and 8 for web publishing.
     */
    int getApplicationType();

    PluginContext getCurrentContext();
}
