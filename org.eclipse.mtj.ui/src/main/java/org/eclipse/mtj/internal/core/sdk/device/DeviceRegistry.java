/*
 * Keeps the installed SDKs' devices in memory and persists them as an XML file in this bundle's
 * state location. A single instance is shared. It loads the file lazily on the first query, and
 * every query then works from a copy of the loaded list. The SDK-name and per-SDK queries filter
 * getAllDevices, so they share its loading and failure behaviour. store writes the whole current
 * list back. The device objects themselves are shared with callers, so renaming a device and then
 * calling store persists the new name.
 */
package org.eclipse.mtj.internal.core.sdk.device;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mtj.core.persistence.PersistenceException;
import org.eclipse.mtj.core.sdk.device.IDevice;
import org.eclipse.mtj.core.sdk.device.IDeviceRegistry;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The devices of the installed SDKs, persisted as devices.xml in this bundle's state location:
 * 
 * <pre>
 * &lt;devices&gt;
 *   &lt;device name="..." sdk="..."&gt;
 *     &lt;symbol name="..." value="..."/&gt;
 *   &lt;/device&gt;
 * &lt;/devices&gt;
 * </pre>
 * 
 * The file is read on first use; no file is an empty registry.
 */
public class DeviceRegistry implements IDeviceRegistry {

    private static final String DEVICES_FILE = "devices.xml"; //$NON-NLS-1$

    /**
     * This is created on the first getInstance call. That method is static synchronized, so
     * concurrent first calls still create only one instance.
     */
    private static DeviceRegistry instance;

    /**
     * The list is null before the first load and after a failed load. Either way the next
     * getAllDevices call loads the file again.
     */
    private List<IDevice> devices;

    private DeviceRegistry() {
    }

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * Keeps the order in which each SDK first appears. For example, devices A1/SDK A, B1/SDK B,
     * A2/SDK A give [SDK A, SDK B]. The check is a linear contains, so the work grows with the
     * number of devices times the number of distinct SDKs.
     */
    public List<String> getSDKNames() throws PersistenceException {
        List<String> sdkNames = new ArrayList<String>();
        for (IDevice device : getAllDevices()) {
            if (!sdkNames.contains(device.getSDKName())) {
                sdkNames.add(device.getSDKName());
            }
        }
        return sdkNames;
    }

    /**
     * The match is exact and case-sensitive, so "sdk a" does not match "SDK A". The devices keep
     * their registry order.
     */
    public List<IDevice> getDevices(String sdkName) throws PersistenceException {
        List<IDevice> sdkDevices = new ArrayList<IDevice>();
        for (IDevice device : getAllDevices()) {
            if (device.getSDKName().equals(sdkName)) {
                sdkDevices.add(device);
            }
        }
        return sdkDevices;
    }

    /**
     * Returns a new list on each call, so callers can reorder or remove entries without touching
     * the registry. The IDevice objects in it are still the registry's own.
     */
    public synchronized List<IDevice> getAllDevices() throws PersistenceException {
        if (devices == null) {
            load();
        }
        return new ArrayList<IDevice>(devices);
    }

    /**
     * A successful load replaces all devices held in memory with the file's contents.
     */
    public synchronized void load() throws PersistenceException {
        File file = getFile();
        List<IDevice> loaded = new ArrayList<IDevice>();
        // a file that can't be read leaves no devices, so that each use reports it again
        devices = null;
        // When the file is absent, loading succeeds with an empty list instead of failing.
        if (file.exists()) {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                // This matches device elements at any depth in document order, not only the direct
                // children of the root.
                NodeList deviceElements = document.getElementsByTagName("device"); //$NON-NLS-1$
                for (int i = 0; i < deviceElements.getLength(); i++) {
                    Element deviceElement = (Element) deviceElements.item(i);
                    Device device = new Device(deviceElement.getAttribute("name"), deviceElement.getAttribute("sdk")); //$NON-NLS-1$ //$NON-NLS-2$
                    // Only symbols inside this device element are found. A repeated symbol name
                    // keeps its first position in the map but takes the last value.
                    NodeList symbols = deviceElement.getElementsByTagName("symbol"); //$NON-NLS-1$
                    for (int j = 0; j < symbols.getLength(); j++) {
                        Element symbol = (Element) symbols.item(j);
                        device.symbolSet.put(symbol.getAttribute("name"), symbol.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    loaded.add(device);
                }
            } catch (Exception e) {
                // Any parser or configuration failure is wrapped here. Because devices is left
                // null, every later query tries the file again and fails the same way.
                throw new PersistenceException("Cannot read " + file, e); //$NON-NLS-1$
            }
        }
        devices = loaded;
    }

    /**
     * Called while nothing is loaded, this first loads the file. If that load fails, it throws
     * before writing, so an unreadable file is never overwritten. The nested synchronized call is
     * on the same reentrant lock.
     */
    public synchronized void store() throws PersistenceException {
        File file = getFile();
        List<IDevice> allDevices = getAllDevices();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("devices"); //$NON-NLS-1$
            document.appendChild(root);
            for (IDevice device : allDevices) {
                Element deviceElement = document.createElement("device"); //$NON-NLS-1$
                deviceElement.setAttribute("name", device.getName()); //$NON-NLS-1$
                deviceElement.setAttribute("sdk", device.getSDKName()); //$NON-NLS-1$
                // The symbol map keeps insertion order, so symbols are written back in the order
                // they were read.
                for (Map.Entry<String, String> symbol : device.getSymbolSet().entrySet()) {
                    Element symbolElement = document.createElement("symbol"); //$NON-NLS-1$
                    symbolElement.setAttribute("name", symbol.getKey()); //$NON-NLS-1$
                    symbolElement.setAttribute("value", symbol.getValue()); //$NON-NLS-1$
                    deviceElement.appendChild(symbolElement);
                }
                root.appendChild(deviceElement);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            // The whole file is rewritten from the in-memory list. A failure while writing is
            // wrapped as a PersistenceException.
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new PersistenceException("Cannot write " + file, e); //$NON-NLS-1$
        }
    }

    /**
     * The file is devices.xml in the state location of the bundle that contains this class. The
     * tests build the same path from the bundle ID.
     */
    private File getFile() {
        return Platform.getStateLocation(FrameworkUtil.getBundle(DeviceRegistry.class)).append(DEVICES_FILE).toFile();
    }

    /**
     * This is the only IDevice the registry creates; load makes one per device element in the
     * file.
     */
    private static class Device implements IDevice {

        /**
         * The name can be changed through setName, which is how the device editor renames a device
         * in place.
         */
        private String name;

        private final String sdkName;

        /**
         * This map is mutable and returned by getSymbolSet, so callers change the device's symbols
         * directly.
         */
        private final Map<String, String> symbolSet = new LinkedHashMap<String, String>();

        Device(String name, String sdkName) {
            this.name = name;
            this.sdkName = sdkName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSDKName() {
            return sdkName;
        }

        public Map<String, String> getSymbolSet() {
            return symbolSet;
        }

        /**
         * Returns just the name, so the device displays as its name wherever it is converted to a
         * string.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
