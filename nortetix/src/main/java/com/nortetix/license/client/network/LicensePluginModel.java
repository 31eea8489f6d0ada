/*
 * Confirms a registration's license key with a remote server over HTTP and remembers the outcome.
 * checkLicense calls request, which POSTs a form built from the registration and the
 * LicenseParams; an answer starting with OK stores the key in checkedKey and the current time in
 * offlineCache. Later calls with the same key return early unless params ask for a check on every
 * request. registrationDidChange clears checkedKey to force a new check, and close sends its
 * request only while a key is accepted.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.io.IOUtils;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client of the vendor's license server, at the URL in system property {@link #SERVER_URL_SETTING}.  Only a key
 * valid on its own is sent; the server answers a form POST with OK or the reason for refusing the key.
 */
public class LicensePluginModel {

    private static final String SERVER_URL_SETTING = "com.nortetix.license.serverUrl";
    private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());
    private static final int TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Prefix of the offlineCache entries, with the order ID appended: order 42 is stored as
     * lastLicenseCheck.42, holding epoch milliseconds.
     */
    private static final String LAST_CHECK = "lastLicenseCheck.";

    private final LicenseParams params;
    private final PropertiesHolder offlineCache;
    /**
     * Holds the key the server last accepted, or null; volatile, so a reset by
     * registrationDidChange or close is seen by other threads.
     */
    private volatile String checkedKey;

    private LicensePluginModel(LicenseParams params, PropertiesHolder offlineCache) {
        this.params = params;
        this.offlineCache = offlineCache;
    }

    // offlineCache keeps when the server last confirmed each order
    public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder offlineCache) {
        return new LicensePluginModel(params, offlineCache);
    }

    public Registration getRegistration() {
        return params.registration();
    }

    public void registrationDidChange() {
        checkedKey = null;
    }

    public void checkLicense() throws InvalidLicenseException {
        final Registration registration = params.registration();
        final License license = registration.getLicense(true);
        final String key = registration.getLicenseKey();
        if (Objects.equals(key, checkedKey) && !params.updateFromDatabaseOnEveryRequest()) {
            return;
        }
        final String cacheKey = LAST_CHECK + license.getOrderID();
        try {
            final String answer = request("check", TIMEOUT_MILLIS);
            // Any answer not starting with OK is a refusal; the stripped server text becomes the
            // message, and a blank answer gets a stock one.
            if (!answer.startsWith("OK")) {
                throw new InvalidLicenseException(answer.isBlank() ? "The license server refused the license key." : answer.strip(), license);
            }
            // Set only after an OK, so a refused key is sent to the server again on the next call.
            checkedKey = key;
            offlineCache.put(cacheKey, Long.toString(System.currentTimeMillis()));
        } catch (IOException e) {
            final String lastCheck = offlineCache.get(cacheKey);
            // Grace is counted from the last OK: with maxDaysOffline 3, a check confirmed 2 days
            // ago logs and returns, while one confirmed 4 days ago throws a retryable exception;
            // no recorded check always throws.
            if (lastCheck == null || System.currentTimeMillis() - Long.parseLong(lastCheck) > TimeUnit.DAYS.toMillis(params.maxDaysOffline())) {
                throw new InvalidLicenseException("Could not reach the license server to confirm the license key: " + e.getMessage(), license, true);
            }
            log.log(Level.WARNING, "Could not reach the license server; the license was last confirmed at " + lastCheck, e);
        }
    }

    public void close(long timeoutMillis) throws IOException {
        if (checkedKey != null) {
            request("close", (int) Math.min(timeoutMillis, Integer.MAX_VALUE));
            // Cleared only after the request returns, so a failed close leaves checkedKey set and
            // a later close tries again.
            checkedKey = null;
        }
    }

    private String request(String action, int timeoutMillis) throws IOException {
        // Read on every request, so a changed property takes effect at the next call; if it is
        // unset, the IOException is handled by checkLicense like an unreachable server.
        final String server = System.getProperty(SERVER_URL_SETTING);
        if (server == null) {
            throw new IOException("No license server is set in " + SERVER_URL_SETTING);
        }
        final Registration registration = params.registration();
        final String form = "action=" + encode(action) +
                "&storeNumber=" + registration.getStoreNumber() +
                "&version=" + encode(registration.getVersionName()) +
                "&companyName=" + encode(registration.getCompanyName()) +
                "&licenseKey=" + encode(registration.getLicenseKey()) +
                "&extraInfo=" + encode(params.extraInfo()) +
                "&environment=" + encode(params.fmEnvironment());
        if (params.logRequests()) {
            // The logged line holds the action and store number but not the form, so the license
            // key stays out of the log.
            log.info("License server request: " + action + " for store number " + registration.getStoreNumber());
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestProperty("Connection", params.keepConnectionOpen() ? "keep-alive" : "close");
        connection.setDoOutput(true);
        // The body must be written and closed before getInputStream sends the request and reads
        // the answer; an HTTP error status makes getInputStream throw IOException.
        try (final OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (final InputStream in = connection.getInputStream()) {
            final String answer = IOUtils.inputStreamAsString(in);
            if (params.logResponses()) {
                log.info("License server answer: " + answer);
            }
            return answer;
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
