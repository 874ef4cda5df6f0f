/*
 * Holds one installable SDK read from a discovery catalog, with the device attributes the SDK
 * dialog shows and filters on. The discovery strategies fill it: they set the single-valued
 * attributes through the setters, and they add to the four name lists through the getters. Each
 * getter returns the item's own list, not a copy. The lists start empty, so an SDK that names no
 * devices, JSRs, APIs or keywords has empty lists rather than null.
 */
package org.eclipse.mtj.core.installableSDK.internal.discovery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;

/**
 * A catalog item for an installable SDK, with the attributes of the devices that it supports.
 */
@SuppressWarnings("restriction")
public class InstallableSDKCatalogItem extends CatalogItem {

    /**
     * Like the other single-valued attributes, this is null until its setter runs. It stays null
     * when the discovery strategy finds no such attribute on the contributing element.
     */
    private String inputType;

    private String keypadType;

    private String screenSize;

    private String platform;

    private String runtime;

    private String supportedDevicesURL;

    /**
     * This is final and never replaced, so readers fill it by adding to the list that getDevices
     * returns. The names keep the order in which they were added, and duplicates are kept.
     */
    private final List<String> devices = new ArrayList<String>();

    private final List<String> jsrs = new ArrayList<String>();

    private final List<String> apis = new ArrayList<String>();

    private final List<String> keywords = new ArrayList<String>();

    /**
     * @return "Non-Touch", "Touch and Type" or "Full Touch"
     */
    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * @return "ITU-T" or "QWERTY"
     */
    public String getKeypadType() {
        return keypadType;
    }

    public void setKeypadType(String keypadType) {
        this.keypadType = keypadType;
    }

    /**
     * @return the screen size, such as "240x320"
     */
    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getSupportedDevicesURL() {
        return supportedDevicesURL;
    }

    public void setSupportedDevicesURL(String supportedDevicesURL) {
        this.supportedDevicesURL = supportedDevicesURL;
    }

    public List<String> getDevices() {
        return devices;
    }

    public List<String> getJsrs() {
        return jsrs;
    }

    public List<String> getApis() {
        return apis;
    }

    public List<String> getKeywords() {
        return keywords;
    }
}
