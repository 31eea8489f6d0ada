/*
 * Adds license-key registration to a plugin. The constructor builds a Registration from deployment
 * info, or from getVersion as a fallback, and getRegistration lazily merges any key and company
 * name saved in per-class preferences. invokeFunction checks the license before dispatching most
 * functions; that check combines the registration's own check, variant and application-type rules,
 * and a portfolio rule. Whenever the key changes, registrationDidChange revalidates it and, for
 * variants 1 and 8, starts a conflict-checker thread and optionally a license-server check whose
 * outcome is stored back into the registration. init fixes the persistent device ID before any
 * license work, because createLicenseParams sends it to the server.
 */
package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.Platform;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;

/**
 * Implements support for license key registration on a plugin.  Subclasses implement their Register function by
 * calling defaultRegister.  Also overrides invokeFunction so that every calculation function (except Register and a
 * few others) will first be checked for registration.
 */
public abstract class RegisterablePlugin extends NortetixPlugin {

    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());
    /**
     * Preferences key for a randomly generated device ID, used only when the host cannot supply
     * one through its calculation engine.
     */
    static final String PERSISTENT_DEVICE_ID = "persistentDeviceId";
    private final String name;
    private final String shortName;
    private final String productCode;
    /**
     * Read through getRegistration rather than directly, so that any saved key and company name
     * are merged in before use; setRegistration can replace it.
     */
    private Registration registration;

    /**
     * The node depends on the runtime subclass's package; the individual keys are further prefixed
     * with the class name by licenseKeyPrefKey and companyNamePrefKey.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String COMPANY_NAME = "companyName";
    private boolean showLicenseKey = true;
    private Thread licenseCheckThread;
    /**
     * Null means not yet determined. A successful evaluation is cached for all later checks, while
     * a failed one leaves it null so the next check tries again.
     */
    private Boolean isWPE = null; // Cached result of the WPE check
    /**
     * Guards the one-time merge of stored preferences in getRegistration.
     */
    private boolean didReadPrefs = false;
    /**
     * Together with lastSuccessfulCompanyName, this lets register skip revalidation when called
     * again with an identical pair.
     */
    private String lastSuccessfulLicenseKey;
    private String lastSuccessfulCompanyName;
    /**
     * Created only when a network license check is required; shutdown closes it only if it exists.
     */
    private LicensePluginModel licensePluginModel;
    private String persistentDeviceId;

    /**
     * During construction registration is still null, so the fallback branch works only if the
     * subclass overrides both getVersion and getStoreNumber. Those overrides run before the
     * subclass's own fields are initialized.
     */
    protected RegisterablePlugin() {
        // Sets up the registration defaults.  You can override these by calling setRegistration in your constructor.
        String deployedName = null;
        String deployedShortName = null;
        String deployedProductCode = null;
        Registration newReg;

        try {
            DeploymentInfo deploymentInfo = DeploymentInfo.getForClass(getClass());
            deployedName = deploymentInfo.getName();
            deployedShortName = deploymentInfo.getShortName();
            deployedProductCode = deploymentInfo.getProductCode();
            log.info(deployedName + " version: " + deploymentInfo.getSummary());

            log.info("Plugin instance ID " + System.identityHashCode(this));
            newReg = new Registration(deploymentInfo);
        } catch (IllegalStateException e) {
            VersionInfo info;
            try {
                info = getVersion();
                newReg = new Registration(info.licenseVersion, info.licenseVersion, info.stringVersion, getStoreNumber(), info.majorReleaseDate, info.majorReleaseDate);
            } catch (Exception ex) {
                log.log(Level.INFO, getClass() + " does not have a deployment.properties file", e);
                throw new RuntimeException(ex);
            }
        }

        // On the fallback path these three stay null, so getName, getShortName and getProductCode
        // return null.
        productCode = deployedProductCode;
        shortName = deployedShortName;
        name = deployedName;

        registration = newReg;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected VersionInfo getVersion() {
        if (registration == null) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file " +
                    "or override the getVersion() function.");
        } else {
            return new VersionInfo(registration.getMajorVersion(), registration.getMinimumMajorVersion(),
                    registration.getVersionName(), registration.getBuildDate() == null ? registration.getMajorReleaseDate() : registration.getBuildDate());
        }
    }

    /**
     * The device ID is resolved before the license check because that check can reach
     * registrationDidChange, which embeds the ID in the server handshake.
     */
    @Override
    public void init(boolean isFirstInstance) {
        super.init(isFirstInstance);

        log.info("Getting persistentDeviceId");
        try {
            // Asks the host for its persistent ID by evaluating a calculation expression.
            persistentDeviceId = getContext().evaluateExpression("Get( PersistentID )").getStringData(getContext());
            log.info("Loaded persistentDeviceId " + persistentDeviceId + " from FileMaker's Get function");
        } catch (FmCalculationException e) {
            // FileMaker couldn't give us the ID.
            // Load our randomly-generated one from prefs if there is one; if not, generate it.
            persistentDeviceId = prefs.get(PERSISTENT_DEVICE_ID, null);
            if (persistentDeviceId == null) {
                // The generated UUID is saved so later launches reuse it instead of creating a new
                // one.
                persistentDeviceId = UUID.randomUUID().toString();  // This never changes because we store it in prefs
                log.log(Level.INFO, "Unable to get persistentDeviceId from FileMaker due to " + e + "; generated UUID instead: " + persistentDeviceId);
                prefs.put(PERSISTENT_DEVICE_ID, persistentDeviceId);
                try {
                    // Syncing forces the new ID to disk now; if that fails, the next launch
                    // generates a different ID.
                    prefs.sync();
                } catch (BackingStoreException ex) {
                    log.log(Level.SEVERE, "Unable to save persistentDeviceId " + persistentDeviceId + " to prefs; this will result in it changing on next application launch", ex);
                }
            } else {
                log.log(Level.INFO, "Unable to get persistentDeviceId from FileMaker due to " + e + "; loaded from preferences instead: " + persistentDeviceId);
            }
        }

        try {
            log.fine("Checking license key at init");
            // An invalid license is tolerated at load time; the error surfaces when a function
            // that needs registration is invoked.
            getRegistration().checkLicense();
        } catch (InvalidLicenseException e) {
            // Ignore at load-time.
        }

        try {
            PluginUtils.loadFmkitProperties();
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not load fmkit properties", e);
        }
    }

    public boolean isFMClient() {
        // Any application type below 3 counts as a client.
        return getApplicationType() < 3;
    }

    @Override
    public void shutdown() throws IOException {
        if (licensePluginModel != null) {
            // On Windows the model is closed only in a client; on other platforms it is always
            // closed. The close call is passed 6000.
            if ( !Platform.isWin() || isFMClient() ) {
                log.info("Shutting down LicensePluginModel for product " + getName() + " (product code " + this.getStoreNumber() + ")...");
                licensePluginModel.close(6000);
                log.info("LicensePluginModel has been shut down.");
            }
        }
    }


    @Override
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
        // Soft errors get one retry after rerunning registrationDidChange; if the second
        // checkLicense still fails, its exception propagates. Hard errors are rethrown at once.
        if (isRegistrationRequired(whichFunction)) {
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                if (e.isPossibleToRetry()) {
                    // Only do this extra work if we have a "soft" license error, such as the license needing to be revalidated;
                    // a hard error such as an illegal license will never work if we call registrationDidChange() repeatedly.
                    registrationDidChange();
                    checkLicense();
                } else {
                    throw e;
                }
            }
        }

        try {
            // When the superclass's dispatch wraps an InvalidLicenseException in an
            // InvocationTargetException, the cause is unwrapped so callers see the license error
            // directly.
            return super.invokeFunction(whichFunction, parameters);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof InvalidLicenseException) {
                throw (InvalidLicenseException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    protected void checkLicense() throws InvalidLicenseException {
        // The registration's own check runs first, so the variant and portfolio rules only examine
        // a license that has already passed it.
        Registration reg = getRegistration();
        reg.checkLicense();
        checkWebAccess(reg);
        checkPortfolioAccess(reg);
    }

    protected void checkWebAccess(Registration reg) throws InvalidLicenseException {
        // Some license variants may not be deployed with FileMaker Server or the Web Publishing Engine
        log.info("checkWebAccess for variant %s (%d) / applicationType %d".formatted(reg.getLicense().getVariantName(), reg.getLicense().getVariant(), getApplicationType()));
        // Variants 0, 2, 4 and 5 pass with no application-type restriction. Other variants are
        // refused outright for application types 3 and 7. For types 4 and 8 they are refused only
        // when the host's version string contains "Web Publishing Engine".
        switch (reg.getLicense().getVariant()) {
            case 0:
            case 2:
            case 4:
            case 5:
                break;
            default:
                if (
                        getApplicationType() == 3 ||
                        getApplicationType() == 7
                  ) {
                    throw new InvalidLicenseException("Deployment with FileMaker Server is not allowed with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.", getRegistration().getLicense());
                } else if (
                        getApplicationType() == 4 ||
                        getApplicationType() == 8
                  ) {
                    final String webLicenseMessage =
                            "Deployment in the Web Publishing Engine is not allowed with Single-user, Workgroup" +
                            " or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.";
                    // Check to see if running in WPE
                    if (isWPE == null) {
                        try {
                            final PluginContext context = getContext();
                            // If this evaluation fails, access is denied without caching, so the
                            // next call re-evaluates.
                            String appVersion = context.evaluateExpression("Get( ApplicationVersion )").getStringData(context);
                            isWPE = appVersion.contains("Web Publishing Engine");
                        } catch ( FmCalculationException e ) {
                            log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
                            throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                        }

                    }
                    if (isWPE) {
                        throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                    }
                }
        }
    }

    protected void checkPortfolioAccess(Registration reg) throws InvalidLicenseException {
        // Only portfolio licenses are restricted, and only for products whose
        // coveredByPortfolioLicense returns false.
        if (reg.getLicense().isPortfolio()) {
            if (!coveredByPortfolioLicense()) {
                throw new InvalidLicenseException("This product is not covered by portfolio licenses", getRegistration().getLicense());
            }
        }
    }

    /**
     * Whether this product may be used with a portfolio license.
     */
    public boolean coveredByPortfolioLicense() {
        // Subclasses return false to reject portfolio licenses through checkPortfolioAccess.
        return true;
    }

    protected boolean isRegistrationRequired(PluginFunction whichFunction) {
        String name = whichFunction.getName();
        // Matching is by suffix. For example, "XYRegister" is exempt, but "XYRegisterUser" ends in
        // "User" and so requires a license.
        return !name.endsWith("Register") &&
                !name.endsWith("Version") &&
                !name.endsWith("LicenseInfo") &&
                !name.endsWith("Error") &&
                !name.endsWith("SetErrorCapture") &&
                !name.endsWith("ReportProblem");
    }

    public String getShortName() {
        return shortName;
    }

    public String getProductCode() {
        return productCode;
    }

    protected short getStoreNumber() {
        try {
            // Any failure to read deployment info, whatever its type, is reported as an
            // IllegalArgumentException.
            return DeploymentInfo.getForClass(getClass()).getStoreNumber();
        } catch (Exception e) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file " +
                    "or override the getStoreNumber() function.");
        }
    }

    /**
     * Returns the number 1 on success, while an invalid key propagates as an exception. Nothing is
     * written to preferences here; storeRegistration does that.
     */
    protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException
    {
        register(licenseKey, registeredTo);
        showLicenseKey = false;

        // Literal 1 result
        return new FMNumber(1);
    }

    /**
     * Empties both the in-memory and the stored key and company name, syncing preferences before
     * the license is rechecked.
     */
    private void clearRegistration() throws BackingStoreException, InvalidLicenseException {
        registration.setLicenseKey("");
        registration.setCompanyName("");
        prefs.put(licenseKeyPrefKey(), "");
        prefs.put(companyNamePrefKey(), "");
        prefs.sync();
        checkLicense();
    }

    /**
     * Validates the license key and, if valid, applies it to the active registration.
     */
    private void register(String licenseKey, String registeredTo) throws InvalidLicenseException {
        // Only null is rejected here; empty strings reach the license check.
        if (licenseKey == null) { throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey); }
        if (registeredTo == null) { throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey); }

        // Both values must equal the last pair that registered successfully for the work to be
        // skipped.
        if (lastSuccessfulCompanyName != null && lastSuccessfulCompanyName.equals(registeredTo) &&
            lastSuccessfulLicenseKey != null && lastSuccessfulLicenseKey.equals(licenseKey)) {

            // Redundant; ignore 'em
            log.fine("Already registered with same license information");

        } else {
            // We create a separate registration object so we can check the candidate key without altering the
            // state of our registration if the key is invalid.  If it's valid, we update the active registration
            // with the license data and key.

            log.fine("Checking candidate keys - Registering: " + licenseKey + " / registeredTo: " + registeredTo);
            // Called for its side effect of merging stored preferences before the registration's
            // fields are read below.
            getRegistration();
            // The candidate gets a null final argument where the constructor passes a major
            // release date in the fallback path.
            Registration candidate = new Registration(getVersion().licenseVersion, getVersion().minimumLicenseVersion, registration.getVersionName(),
                    registration.getStoreNumber(), getVersion().majorReleaseDate, null);
            // The demo timeout is copied so the candidate is judged under the same timeout as the
            // active registration.
            candidate.setDemoTimeoutMillis(registration.getDemoTimeoutMillis());

            // The license check throws an exception if the license is invalid.
            candidate.setInfo(registeredTo, licenseKey);
            // Throws for an invalid key before the active registration is touched, leaving it
            // unchanged.
            candidate.checkLicense();

            Registration actualRegistration = getRegistration();
            // setInfo returns true when the stored values changed, and only then is the change
            // processing run.
            if (actualRegistration.setInfo(registeredTo, licenseKey)) {
                // Key changed
                registrationDidChange();
            }
            // We do this even if the key didn't change.
            actualRegistration.checkLicense();

            // These are recorded only after both checks pass, so a failing pair is never treated
            // as already registered.
            lastSuccessfulCompanyName = registeredTo;
            lastSuccessfulLicenseKey = licenseKey;
            log.log(Level.INFO, "Successfully registered " + getName() + ": " + actualRegistration.getLicenseInfo());
        }
    }

    protected FMText defaultLicenseInfo() {
        // The result looks like "Name v1.2" followed by either the license description or
        // "*UNLICENSED*" on a new line. The line breaks are converted to the host's form.
        String info = getName() + " v" + getVersion().stringVersion;
        try {
            getRegistration().checkLicense();
            info += "\n" + getRegistration().getLicenseInfo();
        } catch (InvalidLicenseException e) {
            info += "\n*UNLICENSED*";
        }

        return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(info));
    }

    protected void setRegistration(Registration registration) {
        this.registration = registration;
    }

    public Registration getRegistration() {
        // Do this lazily so we get a chance to set up some stuff before we hit the prefs.
        if (!didReadPrefs) {
            // The flag is set before setInfo so that the getRegistration call inside
            // registrationDidChange returns immediately instead of re-entering this block. With no
            // stored values, setInfo receives nulls.
            didReadPrefs = true;
            String licenseKey = prefs.get(licenseKeyPrefKey(), null);  //Try to read the key from our preference file
            String companyName = prefs.get(companyNamePrefKey(), null); //Try to read the company name from our preference file

            if (registration.setInfo(companyName, licenseKey)) {
                registrationDidChange();
            }
        }


        return registration;
    }

    public void storeRegistration() {
        // Writes whatever the active registration holds, after the first-call preference merge in
        // getRegistration.
        prefs.put(licenseKeyPrefKey(), getRegistration().getLicenseKey());
        prefs.put(companyNamePrefKey(), getRegistration().getCompanyName());
        try {
            prefs.sync();
            log.config("Stored license key to preferences");
        } catch (BackingStoreException e) {
            log.log(Level.SEVERE, "Could not store registration in preferences: " + e.getMessage(), e);
        }
    }

    protected void setDemoTimeoutMillis(long demoTimeoutMillis) {
        registration.setDemoTimeoutMillis(demoTimeoutMillis);
    }

    /**
     * Validates the current key and, for variants 1 and 8, starts conflict detection and an
     * optional server check. Every InvalidLicenseException is caught at the end and stored in the
     * registration rather than thrown.
     */
    protected void registrationDidChange() {
        Registration newReg = getRegistration();

        try {
            License uncheckedLicenseOrNull;
			try {
                // An unchecked read; a license that cannot be parsed becomes null, and nothing
                // further is done.
                uncheckedLicenseOrNull = newReg.getLicense(false);
            }
            catch (InvalidLicenseException e) {
				uncheckedLicenseOrNull = null;
			}
            final License uncheckedLicense = uncheckedLicenseOrNull;
            // Only variants 8 and 1 go through the steps below; all other variants leave this
            // method without further work.
            if (uncheckedLicense != null && (uncheckedLicense.getVariant() == 8 || uncheckedLicense.getVariant() == 1)) {
                // Make sure the key is valid
                newReg.checkLicense();
                checkWebAccess(newReg);
                checkPortfolioAccess(newReg);

                // Restart the license conflict checker
                if (licenseCheckThread != null && licenseCheckThread.isAlive()) {
                    log.info("Sending interrupt to License checker thread; will start another one");
                    licenseCheckThread.interrupt();
                }

                try {
                    // The order ID's two's-complement bytes form the pattern; for example, order
                    // ID 300 gives the bytes 0x01 and 0x2C.
                    byte[] pattern = BigInteger.valueOf(uncheckedLicense.getOrderID()).toByteArray();

                    final int checkFrequency = 10 * 1000;  // Time between license checks
                    final InetAddress randomAddress = InetAddress.getByName("232.53.88.129");
                    // Each product gets its own port; for example, store number 12 gives 19442.
                    final int randomPort = 19430 + this.getStoreNumber();  // Port number based on the plugin's store number

                    final LicenseConflictChecker licenseCheck = new LicenseConflictChecker(pattern, checkFrequency,
                            randomAddress, randomPort, 1, null);

                    licenseCheckThread = new Thread(() -> {
                        try {
                            licenseCheck.checkForConflicts();
                        } catch (LicenseConflictException e1) {
                            // A conflict stores an error on the registration, so the next
                            // checkLicense call fails.
                            registration.storeLicenseError(new InvalidLicenseException("Too many users are using this license key. Please purchase an upgrade at http://vendor.example/products. You will need to restart FileMaker to use the plugin.", uncheckedLicense));
                        }
                    }, "License check");

                    log.info("Checking for conflicting license keys...");
                    licenseCheckThread.start();

                } catch ( IOException e ) {
                    // If we can't check for license conflicts, just go on without it.
                    log.log(Level.WARNING, "Could not configure license checking: " + e, e);
                }

                if (newReg.isNetworkLicenseCheckRequired()) {

                    final LicenseParams licenseParams = createLicenseParams(newReg);
                    try {
                        PropertiesHolder offlineCachedProps;
                        // Linux caches offline license data in a fixed file; other platforms use a
                        // shared user preferences node.
                        if ( Platform.isLin() )
                        {
                            final Path path = Paths.get("/tmp/.com.nortetix.fmkit.plist");
                            offlineCachedProps = new PropertiesHolder(path.toFile(), false);
                        } else {
                            offlineCachedProps = new PropertiesHolder(Preferences.userRoot().node("com.nortetix.fmkit"));
                        }
                        licensePluginModel = LicensePluginModel.getLicensePluginModel(licenseParams, offlineCachedProps);

                        licensePluginModel.registrationDidChange();

                        // Check the license with the server in a separate thread, but only if there's an order ID.
                        Optional<Integer> orderIdOptional =
                                Optional.ofNullable(licensePluginModel.getRegistration())
                                        .flatMap(reg -> Optional.of(uncheckedLicense))
                                        .flatMap(lic -> Optional.of(lic.getOrderID()));

                        if ( orderIdOptional.isPresent() ) {
                            Thread thread = new Thread("License check thread") {
                                @Override
                                public void run() {
                                    try {
                                        licensePluginModel.checkLicense();
                                        // Storing null records success and replaces any earlier
                                        // stored error.
                                        newReg.storeLicenseError(null); // Store null for success
                                    } catch (InvalidLicenseException e) {
                                        newReg.storeLicenseError(e);
                                    }
                                }
                            };
                            thread.start();
                            try {
                                // Wait up to three seconds for the check to complete.
                                // If it doesn't, just go ahead with what we have.
                                thread.join(3000);
                            } catch (InterruptedException e) {
                                log.log(Level.WARNING, "Will not wait for license check response because " +
                                        "the thread was interrupted");
                                // Restores the interrupt flag so code further up the stack can
                                // still see the interruption.
                                Thread.currentThread().interrupt();
                            }

                        } else {
                            log.info("Offline build of plug-in; will not check license server");
                        }
                    } catch (BackingStoreException | IOException e) {
                        log.log(Level.WARNING, "Could not access preferences", e);
                    }
                } else {
                    // Without a network check, a checked read is forced; if it throws, the outer
                    // catch stores the error.
                    newReg.getLicense(true);
                }
            }
        }
        catch (InvalidLicenseException e) {
            // The error is kept on the registration, so later checkLicense calls report it.
            newReg.storeLicenseError(e);   // Store error back to registration
        }
    }

    @NotNull
    public LicenseParams createLicenseParams(Registration newReg) {

        final String extraInfo = null;

        final boolean keepConnectionOpen = true; // If we're going to make multiple requests to the
                                                 // server, passing 'true' keeps a connection open
                                                 // so that the later requests automatically go  faster.

        final boolean updateFromDatabaseOnEveryRequest = false;   //If we have no pre-processing to do for
                                                                  //every request, we can set this to
                                                                  //false. Otherwise, set it to true to force
                                                                  //the client to get fresh data on every request.

        int maxDaysOffline = Integer.MAX_VALUE;

        // The environment is sent as concatenated tagged fields. If init has not run, string
        // concatenation turns the null device ID into the text "null".
        String fmEnvironment =
                "<Platform>" + System.getProperty("os.name") + "</Platform>" +
                        "<JavaVersion>" + System.getProperty("java.runtime.version") + "</JavaVersion>" +
                        "<Architecture>" + System.getProperty("os.arch") + "</Architecture>" +
                        "<Language>" + System.getProperty("user.language") + "</Language>" +
                        "<Country>" + System.getProperty("user.country") + "</Country>" +
                        "<ApiVersion>" + getPluginBridge().getApiVersion() + "</ApiVersion>" +
                        "<AppType>" + getApplicationType() + "</AppType>" +
                        "<PersistentDeviceId>" + persistentDeviceId + "</PersistentDeviceId>";
        log.info("Sending fmEnvironment with handshake: " + fmEnvironment);

        // Integer.MAX_VALUE fills the parameter slot that follows the environment string.
        final LicenseParams licenseParams = new LicenseParams(newReg,
                extraInfo,
                keepConnectionOpen,
                fmEnvironment,
                Integer.MAX_VALUE,
                updateFromDatabaseOnEveryRequest,
                false,
                false);
        return licenseParams;
    }


    protected String licenseKeyPrefKey() {
        // The class name and key are concatenated without a separator; for example,
        // com.x.FooPlugin gives "com.x.FooPluginlicenseKey".
        return getClass().getName() + LICENSE_KEY;
    }

    protected String companyNamePrefKey() {
        // Built like licenseKeyPrefKey, giving a key such as "com.x.FooPlugincompanyName".
        return getClass().getName() + COMPANY_NAME;
    }
}
