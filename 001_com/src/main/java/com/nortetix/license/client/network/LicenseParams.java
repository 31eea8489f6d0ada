package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

/**
 * What a LicensePluginModel sends to the license server, and how it talks to it.
 */
public class LicenseParams {

    final Registration registration;
    final String extraInfo;
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    final int maxDaysOffline;
    final boolean updateFromDatabaseOnEveryRequest;
    final boolean logRequests;
    final boolean logResponses;

    /**
     * @param extraInfo                        product-specific text for the server, or null
     * @param keepConnectionOpen               whether to keep the connection open between requests
     * @param fmEnvironment                    the host's platform, versions and device id
     * @param maxDaysOffline                   how many days after the last successful check the license still
     *                                         passes while the server cannot be reached
     * @param updateFromDatabaseOnEveryRequest whether to ask the server again on every check, rather than once per
     *                                         key
     */
    public LicenseParams(Registration registration, String extraInfo, boolean keepConnectionOpen, String fmEnvironment,
                         int maxDaysOffline, boolean updateFromDatabaseOnEveryRequest, boolean logRequests, boolean logResponses) {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
        this.logRequests = logRequests;
        this.logResponses = logResponses;
    }
}
