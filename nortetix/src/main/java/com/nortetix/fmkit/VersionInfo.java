/*
 * Immutable version data of a plug-in, as returned by NortetixPlugin.getVersion: the license
 * version numbers, the version text and the major release date.
 */
package com.nortetix.fmkit;

import java.util.Date;

public class VersionInfo {

    public final int licenseVersion;
    public final int minimumLicenseVersion;
    public final String stringVersion;
    public final Date majorReleaseDate;

    public VersionInfo(int licenseVersion, int minimumLicenseVersion, String stringVersion, Date majorReleaseDate) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }
}
