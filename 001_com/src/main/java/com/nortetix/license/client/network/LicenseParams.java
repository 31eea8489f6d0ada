package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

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
     * @param maxDaysOffline days after the last successful check that the license passes while the server is away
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
