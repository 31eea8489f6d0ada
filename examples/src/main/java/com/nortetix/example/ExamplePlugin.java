/*
 * An example plug-in whose public methods become FileMaker functions by name through
 * invokeFunction: ExRegister, ExLicenseInfo and ExHello.
 */
package com.nortetix.example;

import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

public class ExamplePlugin extends RegisterablePlugin {

    public FMType exRegister(String licenseKey, String companyName) throws InvalidLicenseException {
        final FMType result = defaultRegister(licenseKey, companyName);
        // This line is reached only when defaultRegister returned, because a refused key throws
        // before the registration is stored.
        storeRegistration();
        return result;
    }

    public FMText exLicenseInfo() {
        return defaultLicenseInfo();
    }

    public FMText exHello(String name) {
        return new FMText(getContext(), "Hello, " + name);
    }
}
