/*
 * Reads the SDK catalog from connectorDiscovery extensions into a discovery strategy's item,
 * category and tag lists. The offline strategy here and the remote strategy both route their
 * extensions through processSdkExtensions. They differ only in the function that maps each
 * contributor to its catalog source. The base discovery reader parses the standard descriptor
 * fields. readSdkAttributes then adds the SDK-specific attributes and child names onto the same
 * item.
 */
package org.eclipse.mtj.core.installableSDK.internal.discovery;

import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.discovery.AbstractCatalogSource;
import org.eclipse.equinox.internal.p2.discovery.AbstractDiscoveryStrategy;
import org.eclipse.equinox.internal.p2.discovery.DiscoveryCore;
import org.eclipse.equinox.internal.p2.discovery.compatibility.BundleDiscoveryStrategy;
import org.eclipse.equinox.internal.p2.discovery.compatibility.ConnectorDiscoveryExtensionReader;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.discovery.model.ValidationException;

/**
 * The offline SDK list: the SDKs and categories contributed to the connectorDiscovery extension
 * point by the installed plug-ins.
 */
@SuppressWarnings("restriction")
public class MyBundleDiscoveryStrategy extends BundleDiscoveryStrategy {

    @Override
    protected void processExtensions(IProgressMonitor monitor, IExtension[] extensions) {
        // The strategy passes itself as the target of the lists, and it passes its own
        // computeDiscoverySource to give each contributor its source.
        processSdkExtensions(monitor, extensions, this, this::computeDiscoverySource);
    }

    /**
     * Reads each connectorDescriptor of the extensions as an InstallableSDKCatalogItem, with its
     * SDK attributes, and each connectorCategory as a category, into the strategy's lists.
     */
    static void processSdkExtensions(IProgressMonitor monitor, IExtension[] extensions,
            AbstractDiscoveryStrategy strategy, Function<IContributor, AbstractCatalogSource> sources) {
        // One reader is used for every extension, so the tags it gathers across all descriptors
        // are added to the strategy together at the end.
        ConnectorDiscoveryExtensionReader extensionReader = new ConnectorDiscoveryExtensionReader();
        for (IExtension extension : extensions) {
            // The source is computed once per extension. All the items and categories of that
            // extension share it, and its policy decides whether categories are accepted.
            AbstractCatalogSource source = sources.apply(extension.getContributor());
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                // Cancellation is checked before each element. Returning here also skips the tag
                // step below, so a cancelled run adds items and categories but no tags.
                if (monitor.isCanceled()) {
                    return;
                }
                try {
                    if (ConnectorDiscoveryExtensionReader.CONNECTOR_DESCRIPTOR.equals(element.getName())) {
                        // The reader builds an instance of the given class, so the item is already
                        // an InstallableSDKCatalogItem and only the extra attributes are still to
                        // read.
                        InstallableSDKCatalogItem item = extensionReader.readConnectorDescriptor(element,
                                InstallableSDKCatalogItem.class);
                        // The SDK attributes are read only after the base fields pass validation.
                        // A descriptor that fails validation is never added, so it never gets its
                        // SDK attributes either.
                        readSdkAttributes(element, item);
                        item.setSource(source);
                        strategy.getItems().add(item);
                    } else if (ConnectorDiscoveryExtensionReader.CONNECTOR_CATEGORY.equals(element.getName())
                            && source.getPolicy().isPermitCategories()) {
                        // A category element whose source policy does not permit categories is
                        // silently skipped. Elements of any other name are skipped too.
                        CatalogCategory category = extensionReader.readConnectorCategory(element,
                                CatalogCategory.class);
                        category.setSource(source);
                        strategy.getCategories().add(category);
                    }
                } catch (ValidationException e) {
                    // A validation failure is logged with the contributor's name and the loop goes
                    // on with the next element, so one bad descriptor does not drop the rest of
                    // the catalog.
                    LogHelper.log(new Status(IStatus.ERROR, DiscoveryCore.ID_PLUGIN, element.getContributor()
                            .getName() + ": " + e.getMessage(), e)); //$NON-NLS-1$
                }
            }
        }
        // This runs only when the loops finish without cancellation.
        strategy.getTags().addAll(extensionReader.getTags());
    }

    /**
     * getAttribute gives null for an absent attribute, so each setter may receive null. The lists
     * get one entry per matching child element, in document order.
     */
    private static void readSdkAttributes(IConfigurationElement element, InstallableSDKCatalogItem item) {
        item.setInputType(element.getAttribute("inputType")); //$NON-NLS-1$
        item.setKeypadType(element.getAttribute("keypadType")); //$NON-NLS-1$
        item.setScreenSize(element.getAttribute("screenSize")); //$NON-NLS-1$
        item.setPlatform(element.getAttribute("platform")); //$NON-NLS-1$
        item.setRuntime(element.getAttribute("runtime")); //$NON-NLS-1$
        item.setSupportedDevicesURL(element.getAttribute("supportedDevicesURL")); //$NON-NLS-1$
        readNames(element, "device", item.getDevices()); //$NON-NLS-1$
        readNames(element, "jsr", item.getJsrs()); //$NON-NLS-1$
        readNames(element, "api", item.getApis()); //$NON-NLS-1$
        readNames(element, "keyword", item.getKeywords()); //$NON-NLS-1$
    }

    /**
     * Adds the name attribute of every child with the given element name. A child without a name
     * adds null, and repeated names are added again rather than merged.
     */
    private static void readNames(IConfigurationElement element, String childName, List<String> names) {
        for (IConfigurationElement child : element.getChildren(childName)) {
            names.add(child.getAttribute("name")); //$NON-NLS-1$
        }
    }
}
