/*
 * Keeps one shared list of the SDK names that the MTJ device registry reports. The first
 * getInstance call loads the list, and refresh swaps in a new instance that reads the registry
 * again.
 */
package org.eclipse.mtj.internal.ui.installable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.core.persistence.PersistenceException;

public class InstalledSdks {

    List<String> sdkList = null;
    public static InstalledSdks installedSdks;

    private InstalledSdks() {
        getListOfInstalledSDKs();

    }

    /**
     * If the registry throws PersistenceException, or returns null or an empty list, sdkList stays
     * a fresh empty list, so callers never get null.
     */
    private void getListOfInstalledSDKs() {
        List<String> sdks = null;
        try {
            sdks = MTJCore.getDeviceRegistry().getSDKNames();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        sdkList = new ArrayList<String>();
        if (sdks != null && sdks.size() > 0)
            sdkList = sdks;

    }

    public static InstalledSdks getInstance() {
        if (installedSdks == null)
            installedSdks = new InstalledSdks();

        return installedSdks;

    }

    public List<String> getInstalledSdks() {

        return sdkList;
    }

    /**
     * Callers that kept the old instance still see the old list; only later getInstance calls see
     * the reloaded names.
     */
    public void refresh() {
        installedSdks = null;
        installedSdks = new InstalledSdks();
    }

}
