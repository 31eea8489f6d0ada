/*
 * Reads deployment settings from a deployment.properties stream and offers typed getters, each
 * with its own default or error when a key is missing. Values kept in version-control keyword
 * form, such as $Revision: ...$, $Date: ...$ and $HeadURL: ...$, are stripped back to their
 * content before use. One shared instance is built from the classpath root on first request;
 * getForClass and the public constructor read other sources instead. The license cutoff date is
 * chosen from the maintenance flag, the major release date and the commit date.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class DeploymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DeploymentInfo.class.getName());

    private final Properties props;

    /**
     * Created by the first getApplicationInstance call and returned by every later call.
     */
    private static DeploymentInfo appInstance = null;

    /**
     * Load deployment info from classloader resource.
     *
     * If no deployment.properties file is present, an IllegalStateException will
     * be thrown.
     *
     * It is an error if the props file has parse errors, or if the deployment.properties
     * file cannot be read.
     *
     */
    private DeploymentInfo() throws IllegalStateException {
        try {
            this.props = new Properties();
            InputStream propertyStream = getClass().getResourceAsStream("/deployment.properties");
            // getResourceAsStream returns null when the resource is absent; that becomes an
            // IllegalStateException, which is not an IOException and so passes the catch below
            // unwrapped.
            if (propertyStream == null)
                throw new IllegalStateException("You must have a deployment.properties file at the root of your class loader in order to use the no-arg constructor");
            // loadFromStream closes the stream even when parsing fails.
            loadFromStream(propertyStream);
        } catch (IOException e) {
            throw new RuntimeException("Error while reading deployment.properties", e);
        }
    }

    public DeploymentInfo(InputStream propertyStream) throws IOException {
        this.props = new Properties();
        loadFromStream(propertyStream);
    }

    public static DeploymentInfo getApplicationInstance() throws IllegalStateException {
        if (appInstance == null)
            appInstance = new DeploymentInfo();

        return appInstance;
    }

    /**
     * Looks for a deployment.properties file in the root of the classloader for the given class.
     *
     * @param whichClass   class that should have a deployment.properties file in its classloader.
     * @return a DeploymentInfo object for the given class
     * @throws IllegalStateException if there is no deployment.properties file
     */
    public static DeploymentInfo getForClass(Class whichClass) throws IllegalStateException {
        InputStream stream = whichClass.getResourceAsStream("/deployment.properties");

        if (stream == null) {
            // getResource("/") is added to show where the classloader's root is, so a missing file
            // can be found.
            throw new IllegalStateException("There is no deployment.properties file at the root of the classpath for " + whichClass +
                    ". The root URL is " + whichClass.getResource("/"));
        }

        try {
            try {
                return new DeploymentInfo(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while reading deployment.properties", e);
        }
    }

    private void loadFromStream(InputStream propertyStream) throws IOException {
        try {
            props.load(propertyStream);
        } finally {
            propertyStream.close();
        }
    }

    public String getName() {
        // Null when the key is absent.
        return props.getProperty("name", null);
    }

    public String getShortName() {
        // Falls back to the name, so it is null only when both keys are missing.
        return props.getProperty("shortName", getName());
    }

    public String getVersion() {
        return props.getProperty("version", "0.00");
    }

    public boolean isMaintenance() {
        // parseBoolean gives true only for "true" in any letter case; any other value counts as
        // false.
        return Boolean.parseBoolean(props.getProperty("maintenance", "false"));
    }

    public short getStoreNumber() {
        String storeNumberString = props.getProperty("storeNumber");
        if (storeNumberString == null)
            throw new IllegalStateException("storeNumber is not set in the deployment.properties file");
        // Throws NumberFormatException when the value is not a whole number from -32768 to 32767.
        return Short.valueOf(storeNumberString);
    }

    public String getBuild() {
        String revision = props.getProperty("revision");
        if (revision != null && revision.startsWith("$Revision: ")) {
            // "$Revision: 1234 $" loses its dollar signs, then the label, then the spaces, giving
            // "1234"; a missing key or other form gives "Unknown".
            revision = revision.replace("$", "").substring("Revision: ".length()).trim();
        } else {
            revision = "Unknown";
        }
        return revision;
    }

    @Nullable
    public Date getCommitDate() {
        // Locale.US keeps the parse independent of the JVM's default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        String commitDateString = getCommitDateString();
        if (commitDateString == null) return null;
        try {
            // DateFormat.parse reads from the start and ignores text after the match, so the space
            // left before the parenthesis in the commit date string does not stop the parse.
            return df.parse(commitDateString);
        } catch (ParseException e) {
            log.log(Level.WARNING, "Could not parse date format: " + commitDateString, e);
            return null;
        }
    }

    private String getCommitDateString() {
        String dateString = props.getProperty("commitDate");
        if (dateString != null && dateString.startsWith("$Date: ")) {
            // Keeps only the text between "$Date: " and the first "("; without a "(" the result is
            // null.
            dateString = dateString.replace("$", "").substring("Date: ".length());
            int index = dateString.indexOf("(");
            if (index == -1) {
                dateString = null;
            } else {
                dateString = dateString.substring(0, index);
            }
        } else {
            // "Unknown" never matches the pattern, so getCommitDate logs a warning and returns
            // null for it.
            dateString = "Unknown";
        }
        return dateString;
    }

    public Date getMajorReleaseDate() {
        String dateString = props.getProperty("majorReleaseDate", null);
        if (dateString == null) return null;
        // Uses the default locale and lenient parsing; an absent or unparsable value gives null.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        try {
            return df.parse(dateString);
        } catch (ParseException e) {
            log.log(Level.SEVERE, "couldn't parse deployment date string.");
            return null;
        }
    }

    public String getProductCode() {
        return props.getProperty("productCode", null);
    }

    public String getFullyQualifiedName() {
        return props.getProperty("fullyQualifiedName", null);
    }

    public String getURL() {
        String url = props.getProperty("url");
        if (url != null && url.startsWith("$HeadURL: ")) {
            // Same stripping as getBuild: the text after "$HeadURL: ", with dollar signs removed
            // and trimmed.
            url = url.replace("$", "").substring("HeadURL: ".length()).trim();
        } else {
            url = "Unknown URL";
        }
        return url;
    }

    public URL getInstallerImageURL() {
        String urlString = props.getProperty("installerImageURL");
        // Null when absent; a value that is present but malformed throws instead.
        if (urlString == null) return null;
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(urlString + " is not a valid URL. Check the deployment.properties file and correct this.", e);
        }
    }

    public Byte getMajorVersion() {
        String majorVersion = props.getProperty("majorVersion", null);
        if (majorVersion == null) {
            return null;
        } else {
            // Byte.valueOf accepts only -128 to 127 and throws NumberFormatException otherwise;
            // the Byte wrapper lets an absent key be null.
            return Byte.valueOf(majorVersion);
        }
    }

    public byte getMinimumMajorVersion() {
        String minimumMajorVersion = props.getProperty("minimumMajorVersion", null);
        if (minimumMajorVersion == null) {
            // An absent key counts as 0, the lowest limit allowed.
            return 0;
        } else {
            return Byte.valueOf(minimumMajorVersion);
        }
    }

    /**
     * @return the name, version, build and, if known, the commit date in one line
     */
    public String getSummary() {
        // Short date style in the default locale; the part in parentheses is dropped when the
        // commit date is null.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Date commitDate = getCommitDate();
        return getName() + " " + getVersion() + ", build " + getBuild() +
                (commitDate == null ? "" : " (" + df.format(commitDate) + ")");
    }

    public Date getLicenseCutoffDate() {
        // Maintenance builds use the commit date; other builds use the major release date and fall
        // back to the commit date when it is absent or unparsable, so the result can still be
        // null.
        if (isMaintenance()) {
            return getCommitDate();
        } else {
            Date majorReleaseDate = getMajorReleaseDate();
            if (majorReleaseDate == null) {
                log.log(Level.SEVERE, "Unable to parse major release date, will use commit date instead");
                return getCommitDate();
            }
            return majorReleaseDate;
        }
    }

}
