/*
 * Reads one registry value by running reg query and picking the matching line out of its text
 * output. A non-zero exit becomes NoSuchRegistryEntryException, and an interrupt becomes
 * InterruptedIOException with the thread's flag set again.
 */
package com.nortetix.windows;

import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Windows registry through the reg command.
 */
public class WindowsRegistry {

    /** A value line of "reg query": indented name, type, data. */
    private static final Pattern VALUE_LINE = Pattern.compile("^\\s+(.*?)\\s+(REG_[A-Z0-9_]+)(?:\\s+(.*))?$");

    /** @return the value's data as reg prints it (a DWORD as hex, e.g. "0x1") */
    public static String readRegistry(String key, String valueName) throws IOException, NoSuchRegistryEntryException {
        final String listing;
        try {
            listing = new String(ProcessUtils.doShellCommand(new String[] {"reg", "query", key, "/v", valueName}, null, null), Charset.defaultCharset());
        } catch (ProcessExecutionException e) {
            throw new NoSuchRegistryEntryException("Could not find registry entry " + key + " " + valueName + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the flag that catching InterruptedException cleared, so callers up the
            // stack still see the interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while reading registry entry " + key + " " + valueName);
        }
        for (String line : listing.split("\r*\n")) {
            final Matcher matcher = VALUE_LINE.matcher(line);
            // The name is compared ignoring case. For a line such as "    Version    REG_SZ
            // 1.0", group 1 is Version, group 2 is REG_SZ and group 3 is 1.0; the lazy group lets
            // a name hold spaces.
            if (matcher.matches() && matcher.group(1).equalsIgnoreCase(valueName)) {
                // A value with empty data prints no third column, so group 3 is null and an empty
                // string is returned.
                return matcher.group(3) == null ? "" : matcher.group(3);
            }
        }
        throw new NoSuchRegistryEntryException("Could not find registry entry " + key + " " + valueName + " in reg output: " + listing);
    }
}
