/*
 * Keeps string settings in one of two stores chosen by the constructor: a Properties object loaded
 * from a file, or a Preferences node. A null node means file mode, and get and put branch on that.
 * Each put is written through at once, by flushing the node or by rewriting the whole file, unless
 * the file holder is read-only.
 */
package com.nortetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PropertiesHolder {

    private final File file;
    private final boolean readOnly;
    private final Properties properties = new Properties();
    private final Preferences node;

    /**
     * @param readOnly whether puts stay in memory
     */
    public PropertiesHolder(File file, boolean readOnly) throws IOException {
        this.file = file;
        this.readOnly = readOnly;
        this.node = null;
        // A missing file starts empty; it is created only by the first put on a writable holder.
        if (file.exists()) {
            try (final InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
    }

    public PropertiesHolder(Preferences node) throws BackingStoreException {
        this.file = null;
        this.readOnly = false;
        this.node = node;
        node.sync();
    }

    public String get(String key) {
        return node == null ? properties.getProperty(key) : node.get(key, null);
    }

    public void put(String key, String value) throws IOException {
        if (node != null) {
            node.put(key, value);
            try {
                node.flush();
            } catch (BackingStoreException e) {
                throw new IOException("Could not store " + key + " in preferences", e);
            }
        } else {
            properties.setProperty(key, value);
            if (!readOnly) {
                try (final OutputStream out = new FileOutputStream(file)) {
                    // store rewrites every property, not only the one that changed.
                    properties.store(out, null);
                }
            }
        }
    }
}
