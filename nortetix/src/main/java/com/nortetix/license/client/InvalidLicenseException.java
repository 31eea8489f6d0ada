package com.nortetix.license.client;

/**
 * The refused key or license is not kept, so that a key never shows in a log.
 */
public class InvalidLicenseException extends Exception {

    private final boolean possibleToRetry;

    public InvalidLicenseException(String message, String licenseKey) {
        this(message, (License) null, false);
    }

    public InvalidLicenseException(String message, License license) {
        this(message, license, false);
    }

    /**
     * @param possibleToRetry true for a passing failure, such as an unreachable license server
     */
    public InvalidLicenseException(String message, License license, boolean possibleToRetry) {
        super(message);
        this.possibleToRetry = possibleToRetry;
    }

    public boolean isPossibleToRetry() {
        return possibleToRetry;
    }
}
