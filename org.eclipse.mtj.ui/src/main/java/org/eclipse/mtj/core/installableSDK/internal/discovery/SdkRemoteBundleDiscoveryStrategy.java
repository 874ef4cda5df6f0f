/*
 * Reads the SDK list from the remote repository through the same extension processing as the
 * offline list, so remote items carry the same SDK attributes.
 */
package org.eclipse.mtj.core.installableSDK.internal.discovery;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.discovery.compatibility.RemoteBundleDiscoveryStrategy;

/**
 * The SDK list of the remote SDK repository: a directory of descriptor jars whose plugin.xml
 * contributes SDKs as the offline list does.
 */
@SuppressWarnings("restriction")
public class SdkRemoteBundleDiscoveryStrategy extends RemoteBundleDiscoveryStrategy {

    @Override
    protected void processExtensions(IProgressMonitor monitor, IExtension[] extensions) {
        // The only difference from the offline list is the strategy whose lists are filled and
        // whose computeDiscoverySource gives the sources.
        MyBundleDiscoveryStrategy.processSdkExtensions(monitor, extensions, this, this::computeDiscoverySource);
    }
}
