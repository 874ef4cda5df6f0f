/*
 * Stand-in for a device vendor's plug-in (not project code): it supplies the device pictures that
 * it holds in models/ and the device tooltips listed in models/tooltips.properties, each line
 * "device name=title|message".
 *
 * It reaches IModels and DeviceTooltip of org.eclipse.mtj.ui at run time, not at build time, so that
 * it builds before that bundle and can join the bundle's test runtime.
 */
package stub.devicemodels;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class StubModels implements IExecutableExtensionFactory {

    private static final String MODELS_PACKAGE = "org.eclipse.mtj.internal.ui.device.models.";

    private final Bundle bundle = FrameworkUtil.getBundle(StubModels.class);

    /** @return an IModels */
    public Object create() throws CoreException {
        try {
            Bundle host = Platform.getBundle("org.eclipse.mtj.ui");
            Class<?> models = host.loadClass(MODELS_PACKAGE + "IModels");
            Constructor<?> tooltip = host.loadClass(MODELS_PACKAGE + "DeviceTooltip")
                    .getConstructor(String.class, String.class);
            return Proxy.newProxyInstance(models.getClassLoader(), new Class<?>[] { models }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getModelImages":
                    return getModelImages((List<?>) args[0]);
                case "getDevicestooltip":
                    return getDevicestooltip(tooltip);
                default:
                    return method.invoke(this, args);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new CoreException(new Status(IStatus.ERROR, bundle.getSymbolicName(), e.getMessage(), e));
        }
    }

    private Hashtable<String, Image> getModelImages(List<?> images) throws IOException {
        Hashtable<String, Image> modelImages = new Hashtable<String, Image>();
        for (Object name : images) {
            URL url = bundle.getEntry("models/" + name);
            if (url != null) {
                try (InputStream in = url.openStream()) {
                    modelImages.put((String) name, new Image(Display.getCurrent(), in));
                }
            }
        }
        return modelImages;
    }

    private Hashtable<String, Object> getDevicestooltip(Constructor<?> tooltip) throws Exception {
        Properties tooltips = new Properties();
        try (InputStream in = bundle.getEntry("models/tooltips.properties").openStream()) {
            tooltips.load(in);
        }
        Hashtable<String, Object> deviceTooltips = new Hashtable<String, Object>();
        for (String device : tooltips.stringPropertyNames()) {
            String[] titleAndMessage = tooltips.getProperty(device).split("\\|", 2);
            deviceTooltips.put(device, tooltip.newInstance(titleAndMessage[0], titleAndMessage[1]));
        }
        return deviceTooltips;
    }
}
