/*
 * Holds one named runtime configuration and the device it targets. The name is fixed at
 * construction. The device and symbol set stay null until their setters are called, and the
 * setters store the given references as they are.
 */
package org.eclipse.mtj.core.project.runtime;

import java.util.Map;

import org.eclipse.mtj.core.sdk.device.IDevice;

/**
 * A runtime configuration: a name, the device it runs on and that device's preprocessing symbols.
 */
public class MTJRuntime {

    private final String name;

    /**
     * Code that shows this configuration, such as the configurations table, reads the device's
     * name, so a device is needed before the configuration is displayed.
     */
    private IDevice device;

    private Map<String, String> symbolSet;

    public MTJRuntime(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IDevice getDevice() {
        return device;
    }

    public void setDevice(IDevice device) {
        this.device = device;
    }

    public Map<String, String> getSymbolSet() {
        return symbolSet;
    }

    public void setSymbolSet(Map<String, String> symbolSet) {
        this.symbolSet = symbolSet;
    }
}
