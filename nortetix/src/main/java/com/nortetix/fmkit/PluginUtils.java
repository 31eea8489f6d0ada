/*
 * Helpers for plug-in setup and FileMaker text. One loads default system properties from the class
 * path, and the other converts line breaks to FileMaker's carriage returns.
 */
package com.nortetix.fmkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class PluginUtils {

    private static final Logger log = Logger.getLogger(PluginUtils.class.getName());

    /**
     * Copies the settings of /fmkit.properties on the class path, if any, to the system properties that are unset.
     */
    public static void loadFmkitProperties() throws IOException {
        try (final InputStream stream = PluginUtils.class.getResourceAsStream("/fmkit.properties")) {
            // Without the resource, nothing is loaded and no error is raised.
            if (stream == null) {
                return;
            }
            final Properties props = new Properties();
            props.load(stream);
            for (final String key : props.stringPropertyNames()) {
                // A property that is already set, for example with -D, wins over the file.
                if (System.getProperty(key) == null) {
                    System.setProperty(key, props.getProperty(key));
                }
            }
            // Only the key names are logged, not their values.
            log.config("Loaded fmkit properties " + props.stringPropertyNames());
        }
    }

    public static String convertLineBreaksToFileMaker(String text) {
        // CRLF is replaced first so that it becomes a single \r and not \r\r: "a\r\nb\nc" gives
        // "a\rb\rc".
        return text.replace("\r\n", "\r").replace('\n', '\r');
    }
}
