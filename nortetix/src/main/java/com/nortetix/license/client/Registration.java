/*
 * Decides whether the product runs licensed or as a demo. setInfo or the setters store a company
 * name and a key. getLicense parses the key with KEY_FORMAT and, when validating, checks the
 * signature, store number and minimum major version; a missing key gives the shared DEMO_LICENSE.
 * checkLicense first rethrows any error saved by storeLicenseError, then ends a demo once
 * demoTimeoutMillis has passed since the class loaded. getLicenseInfo and
 * isNetworkLicenseCheckRequired read the key without validating and turn failures into text or
 * false.
 */
package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key reads STORE-VERSION-VARIANT-ORDER-PORTFOLIO-SIGNATURE, the signature being the vendor's over the company
 * name and the fields before it.  Without a key the product runs as a demo until the demo timeout.
 */
public class Registration {

    // One clock for the whole process, which no change of the system date moves
    private static final long LOAD_NANOS = System.nanoTime();

    // This source holds no vendor key, so no key is valid
    private static final PublicKey VENDOR_KEY = null;

    /**
     * Group 1 is the signed part STORE-VERSION-VARIANT-ORDER-PORTFOLIO, groups 2 to 6 are those
     * fields and group 7 is the base64 signature; "12-3-1-4567-0-AbC=" gives store 12, version 3,
     * variant 1, order 4567, no portfolio. The digit limits keep each field within an int.
     */
    private static final Pattern KEY_FORMAT = Pattern.compile("((\\d{1,5})-(\\d{1,3})-(\\d{1,3})-(\\d{1,9})-([01]))-([A-Za-z0-9+/]+=*)");
    /**
     * Compared by identity elsewhere to tell a keyless demo from a parsed key.
     */
    private static final License DEMO_LICENSE = new License(License.DEMO, 0, false);

    private final int majorVersion;
    private final int minimumMajorVersion;
    private final String versionName;
    private final short storeNumber;
    private final Date majorReleaseDate;
    private final Date buildDate;
    private String companyName;
    private String licenseKey;
    private long demoTimeoutMillis = TimeUnit.HOURS.toMillis(2);
    private volatile InvalidLicenseException licenseError;

    public Registration(DeploymentInfo deploymentInfo) {
        // A missing major version counts as 0.
        this(deploymentInfo.getMajorVersion() == null ? 0 : deploymentInfo.getMajorVersion(), deploymentInfo.getMinimumMajorVersion(),
                deploymentInfo.getVersion(), deploymentInfo.getStoreNumber(), deploymentInfo.getMajorReleaseDate(), deploymentInfo.getCommitDate());
    }

    public Registration(int majorVersion, int minimumMajorVersion, String versionName, short storeNumber, Date majorReleaseDate, Date buildDate) {
        this.majorVersion = majorVersion;
        this.minimumMajorVersion = minimumMajorVersion;
        this.versionName = versionName;
        this.storeNumber = storeNumber;
        this.majorReleaseDate = majorReleaseDate;
        this.buildDate = buildDate;
    }

    public boolean setInfo(String companyName, String licenseKey) {
        // null and an empty string count as different values.
        final boolean changed = !Objects.equals(companyName, this.companyName) || !Objects.equals(licenseKey, this.licenseKey);
        this.companyName = companyName;
        this.licenseKey = licenseKey;
        return changed;
    }

    public void checkLicense() throws InvalidLicenseException {
        final InvalidLicenseException error = licenseError;
        if (error != null) {
            // A stored error takes precedence over the key until storeLicenseError(null) clears
            // it.
            throw error;
        }
        final License license = getLicense(true);
        // Only a keyless demo is timed; a key that fails validation has already thrown inside
        // getLicense.
        if (license == DEMO_LICENSE && demoNanosLeft() <= 0) {
            throw new InvalidLicenseException("The demo period of this plug-in has ended. Register it, or restart FileMaker to try it again.", license);
        }
    }

    public License getLicense() throws InvalidLicenseException {
        return getLicense(true);
    }

    /**
     * @param validate false to only read the key's fields
     */
    public License getLicense(boolean validate) throws InvalidLicenseException {
        if (licenseKey == null || licenseKey.isEmpty()) {
            return DEMO_LICENSE;
        }
        // The key is trimmed first, so whitespace around a pasted key is accepted; the rest must
        // match in full.
        final Matcher key = KEY_FORMAT.matcher(licenseKey.trim());
        if (!key.matches()) {
            throw new InvalidLicenseException("This is not a license key. Please check that it was entered exactly as given.", licenseKey);
        }
        // The License is built before validation, so the failures below can carry it.
        final License license = new License(Integer.parseInt(key.group(4)), Integer.parseInt(key.group(5)), key.group(6).equals("1"));
        if (validate) {
            // The company name is part of the signed text, so the same key under a different
            // company name fails here.
            if (!isSignedByVendor(key.group(1), key.group(7))) {
                throw new InvalidLicenseException("The license key is not valid.", license);
            }
            if (Integer.parseInt(key.group(2)) != storeNumber) {
                throw new InvalidLicenseException("The license key is for another product.", license);
            }
            // Group 3 is the key's major version; keys below minimumMajorVersion are refused and
            // newer ones pass.
            if (Integer.parseInt(key.group(3)) < minimumMajorVersion) {
                throw new InvalidLicenseException("The license key is for an older version of the product; please upgrade it.", license);
            }
        }
        return license;
    }

    private boolean isSignedByVendor(String fields, String signature) {
        if (VENDOR_KEY == null) {
            return false;
        }
        try {
            final Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(VENDOR_KEY);
            // The signed text is companyName, a bar, then group 1, e.g. "X|12-3-1-4567-0"; a null
            // company name becomes "null".
            verifier.update((companyName + "|" + fields).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private long demoNanosLeft() {
        // Timeout minus time since LOAD_NANOS: with the default 2 hours and 30 minutes elapsed, 90
        // minutes' worth of nanoseconds remain; the result goes negative once the demo has ended.
        return TimeUnit.MILLISECONDS.toNanos(demoTimeoutMillis) - (System.nanoTime() - LOAD_NANOS);
    }

    public String getLicenseInfo() {
        try {
            final License license = getLicense(false);
            if (license == DEMO_LICENSE) {
                final long left = demoNanosLeft();
                // toMinutes truncates, so 59.9 minutes left shows as 59.
                return left <= 0 ? "The demo period has ended" : "Demo mode: " + TimeUnit.NANOSECONDS.toMinutes(left) + " minutes left";
            }
            return "Registered to " + companyName + "\n" + license.getVariantName() + " license, order " + license.getOrderID();
        } catch (InvalidLicenseException e) {
            return e.getMessage();
        }
    }

    public boolean isNetworkLicenseCheckRequired() {
        try {
            // No key, or a key with order 0, needs no network check; a key that does not parse
            // also gives false.
            return getLicense(false).getOrderID() > 0;
        } catch (InvalidLicenseException e) {
            return false;
        }
    }

    public void storeLicenseError(InvalidLicenseException licenseError) {
        this.licenseError = licenseError;
    }

    public long getDemoTimeoutMillis() {
        return demoTimeoutMillis;
    }

    /**
     * Read on each check, so a change moves the end of the demo, which is still measured from
     * class load.
     */
    public void setDemoTimeoutMillis(long demoTimeoutMillis) {
        this.demoTimeoutMillis = demoTimeoutMillis;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinimumMajorVersion() {
        return minimumMajorVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public short getStoreNumber() {
        return storeNumber;
    }

    public Date getMajorReleaseDate() {
        return majorReleaseDate;
    }

    public Date getBuildDate() {
        return buildDate;
    }
}
