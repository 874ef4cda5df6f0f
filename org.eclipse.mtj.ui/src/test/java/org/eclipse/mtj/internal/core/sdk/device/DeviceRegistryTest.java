/*
 * Tests the device registry against its real file in the bundle state location. It covers the
 * order of SDK names, exact SDK matching, an absent file, and an unparsable file that must fail on
 * every use. The test file's path is built the same way as the registry's own, from the bundle ID
 * and the file name devices.xml.
 */
package org.eclipse.mtj.internal.core.sdk.device;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.registerDevices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.core.persistence.PersistenceException;
import org.eclipse.mtj.core.sdk.device.IDeviceRegistry;
import org.eclipse.mtj.internal.ui.installable.InstalledSdks;
import org.junit.Test;

public class DeviceRegistryTest {

    private final IDeviceRegistry registry = MTJCore.getDeviceRegistry();

    @Test
    public void sdkNamesOnceAndDevicesBySdk() throws Exception {
        // The public accessor and the implementation must return the same single instance, or
        // these tests would check a different registry.
        assertTrue(registry == DeviceRegistry.getInstance());
        registerDevices("<device name='A1' sdk='SDK A'/><device name='B1' sdk='SDK B'/><device name='A2' sdk='SDK A'/>");
        // SDK A appears first and again as the third device, but it is listed once, in
        // first-appearance order.
        assertEquals(Arrays.asList("SDK A", "SDK B"), registry.getSDKNames());
        // Index 1 is A2 because the per-SDK list keeps the file order A1, A2.
        assertEquals("A2", registry.getDevices("SDK A").get(1).getName());
        // The SDK match is case-sensitive, so a lower-case name finds nothing.
        assertTrue(registry.getDevices("sdk a").isEmpty());
    }

    @Test
    public void noFileIsAnEmptyRegistry() throws Exception {
        Files.deleteIfExists(devicesFile());
        // With the file deleted, the load succeeds with no devices rather than throwing.
        registry.load();
        assertTrue(registry.getAllDevices().isEmpty());
    }

    @Test
    public void unreadableFileIsReportedOnEachUseAndListsNoInstalledSdk() throws Exception {
        registerDevices("<device name='A1' sdk='SDK A'/>");
        // The truncated XML cannot be parsed, so the load fails and leaves the registry with
        // nothing loaded.
        Files.writeString(devicesFile(), "<devices><device");
        try {
            registry.load();
            fail("an unreadable file loads");
        } catch (PersistenceException expected) {
        }
        try {
            // Because the failed load left the device list null, this query loads the file again
            // and fails again.
            registry.getSDKNames();
            fail("an unreadable file gives SDK names");
        } catch (PersistenceException expected) {
        }
        InstalledSdks.getInstance().refresh();
        // The installed-SDK list built from the registry must come out empty rather than stale
        // after the read failure.
        assertTrue(InstalledSdks.getInstance().getInstalledSdks().isEmpty());
    }

    private static java.nio.file.Path devicesFile() {
        return Platform.getStateLocation(Platform.getBundle("org.eclipse.mtj.ui")).append("devices.xml").toFile()
                .toPath();
    }
}
