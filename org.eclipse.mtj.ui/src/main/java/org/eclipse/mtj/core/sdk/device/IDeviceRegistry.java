/*
 * Lists the installed SDKs' devices, grouped by SDK name. The devices are read lazily from
 * persisted storage, and every query can fail with a PersistenceException when that storage cannot
 * be read.
 */
package org.eclipse.mtj.core.sdk.device;

import java.util.List;

import org.eclipse.mtj.core.persistence.PersistenceException;

/**
 * The devices of the installed SDKs.
 */
public interface IDeviceRegistry {

    /**
     * @return each SDK that has a device, once
     */
    public List<String> getSDKNames() throws PersistenceException;

    public List<IDevice> getDevices(String sdkName) throws PersistenceException;

    public List<IDevice> getAllDevices() throws PersistenceException;

    /**
     * Reads the registry again from its file.
     */
    public void load() throws PersistenceException;

    /**
     * Writes the registry to its file.
     */
    public void store() throws PersistenceException;
}
