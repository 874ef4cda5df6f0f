/*
 * Describes a device of an installed SDK. Its name can be changed after creation, but its SDK name
 * cannot.
 */
package org.eclipse.mtj.core.sdk.device;

import java.util.Map;

/**
 * A device of an installed SDK.
 */
public interface IDevice {

    public String getName();

    public void setName(String name);

    public String getSDKName();

    /**
     * @return the device's preprocessing symbols, by name, with their values
     */
    public Map<String, String> getSymbolSet();
}
