/*
 * Tests the example plug-in against ExampleHost, using the java.util.prefs user node of the
 * plug-in's package. The node is cleared before each test, so no device id or registration carries
 * over from one test to the next. The tests cover keeping the device id across instances, demo
 * mode and its end, and the refusal of license keys that are malformed or cannot be checked.
 */
package com.nortetix.example;

import com.nortetix.fmkit.PluginFunction;
import com.nortetix.license.client.InvalidLicenseException;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Surefire points java.util.prefs at target/prefs. */
class ExamplePluginTest {

    /**
     * This is the node in which the plug-in keeps persistentDeviceId, as the assertions below read
     * it from here.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(ExamplePlugin.class);

    /** A plug-in whose maker ends the demo early. */
    static class EndingDemoPlugin extends ExamplePlugin {
        void endDemo() {
            // A zero timeout ends the demo at once, so the next licensed call is refused.
            setDemoTimeoutMillis(0);
        }
    }

    @BeforeEach
    void clearPrefs() throws Exception {
        // The clear is flushed so that the backing store is empty too before the plug-in loads.
        prefs.clear();
        prefs.flush();
    }

    /**
     * The method is generic so that an EndingDemoPlugin comes back with its own type and endDemo
     * stays callable.
     */
    private static <P extends ExamplePlugin> P load(P plugin) {
        plugin.setPluginBridge(new ExampleHost());
        plugin.init(true);
        return plugin;
    }

    private static String call(ExamplePlugin plugin, String function, Object... args) throws Exception {
        // The result is turned into text in the plug-in's own context, which here is the
        // ExampleHost.
        return plugin.invokeFunction(new PluginFunction(function), args).getStringData(plugin.getContext());
    }

    @Test
    void initMakesDeviceIdOnceAndKeepsIt() {
        load(new ExamplePlugin());
        final String deviceId = prefs.get("persistentDeviceId", null);
        assertNotNull(deviceId);
        load(new ExamplePlugin());
        // A second instance reuses the stored id and does not make a new one.
        assertEquals(deviceId, prefs.get("persistentDeviceId", null));
    }

    @Test
    void licensedFunctionAndLicenseInfoInDemoAndAfterTimeout() throws Exception {
        final EndingDemoPlugin plugin = load(new EndingDemoPlugin());
        assertEquals("Hello, World", call(plugin, "ExHello", "World"));
        final String demoInfo = call(plugin, "ExLicenseInfo");
        // The text must use FileMaker's carriage returns and no newline.
        assertTrue(demoInfo.startsWith("Example Plugin v1.0\rDemo mode: ") && !demoInfo.contains("\n"), demoInfo);
        plugin.endDemo();
        assertThrows(InvalidLicenseException.class, () -> call(plugin, "ExHello", "World"));
        assertEquals("Example Plugin v1.0\r*UNLICENSED*", call(plugin, "ExLicenseInfo"));
    }

    @Test
    void registerRefusesKeysAndKeepsDemo() throws Exception {
        final ExamplePlugin plugin = load(new ExamplePlugin());
        // Not in the form of a key; then in the form of one, but no vendor signature can be checked.
        for (final String notValid : new String[] {"ABCD-EFGH", "5-1-1-300-0-AAAA"}) {
            assertThrows(InvalidLicenseException.class, () -> call(plugin, "ExRegister", notValid, "Acme"));
        }
        assertNull(plugin.getRegistration().getLicenseKey());
        assertNull(plugin.getRegistration().getCompanyName());
        // The refused registrations stored nothing, so only the device id key is left in the node.
        assertArrayEquals(new String[] {"persistentDeviceId"}, prefs.keys());

        // A null key or a null company name is refused as well.
        assertThrows(InvalidLicenseException.class, () -> call(plugin, "ExRegister", null, "Acme"));
        assertThrows(InvalidLicenseException.class, () -> call(plugin, "ExRegister", "ABCD-EFGH", null));
    }
}
