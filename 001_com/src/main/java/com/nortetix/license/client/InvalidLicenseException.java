package com.nortetix.license.client;

/**
 * A license key, or the demo, does not allow the product to be used.  The refused key or license is given by the
 * caller but not kept, so that a key never shows in a log.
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
     * @param possibleToRetry true for a passing failure, such as a license server that could not be reached
     */
    public InvalidLicenseException(String message, License license, boolean possibleToRetry) {
        super(message);
        this.possibleToRetry = possibleToRetry;
    }

    public boolean isPossibleToRetry() {
        return possibleToRetry;
    }
}
