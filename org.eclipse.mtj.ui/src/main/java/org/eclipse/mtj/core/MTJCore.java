/*
 * Gives static access to the device registry: each call returns the one shared registry, and the
 * private constructor means no instance of this holder is ever made.
 */
package org.eclipse.mtj.core;

import org.eclipse.mtj.core.sdk.device.IDeviceRegistry;
import org.eclipse.mtj.internal.core.sdk.device.DeviceRegistry;

public class MTJCore {

    private MTJCore() {
    }

    public static IDeviceRegistry getDeviceRegistry() {
        return DeviceRegistry.getInstance();
    }
}
