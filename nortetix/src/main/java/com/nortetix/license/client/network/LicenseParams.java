package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

/**
 * @param maxDaysOffline days after the last successful check that the license passes while the server is away
 */
public record LicenseParams(Registration registration, String extraInfo, boolean keepConnectionOpen, String fmEnvironment,
                            int maxDaysOffline, boolean updateFromDatabaseOnEveryRequest, boolean logRequests, boolean logResponses) {
}
