/*
 * Checks that the Install button of the row for an SDK from the repository's catalog opens the p2
 * install wizard listing that SDK. A class-wide setup first gives the running platform a p2
 * profile named SDKManagerTest. Inside the dialog script, a second whenOpen watches for the wizard
 * before Install is clicked. waitUntil keeps the event loop going until the wizard has been seen
 * or the watch has failed.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class SdkInstallTest {

    private static final String SDK = "Acme Full Touch SDK 2.0";

    /**
     * The test runtime is not installed by p2: give it the profile that a materialized product has.
     */
    @BeforeClass
    public static void registerP2Profile() throws Exception {
        BundleContext context = FrameworkUtil.getBundle(SdkInstallTest.class).getBundleContext();
        IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
        Class<?> registryType = Platform.getBundle("org.eclipse.equinox.p2.engine")
                .loadClass("org.eclipse.equinox.p2.engine.IProfileRegistry");
        Object registry = agent.getService(registryType);
        // The profile is added only when missing, with no properties, so repeated runs keep a
        // single profile.
        if (registryType.getMethod("getProfile", String.class).invoke(registry, "SDKManagerTest") == null) {
            registryType.getMethod("addProfile", String.class, Map.class).invoke(registry, "SDKManagerTest",
                    new HashMap<String, String>());
        }
    }

    @Test
    public void installOpensTheP2WizardWithTheSdk() throws Exception {
        withDialogOnSdkRepository(showView(), dialog -> {
            boolean[] seen = new boolean[1];
            // The wizard counts as open once a top-level item of one of its trees reads SDK; the
            // action only records that, and whenOpen closes the wizard afterwards.
            Throwable[] failure = whenOpen(WizardDialog.class, wizard -> listed(wizard).contains(SDK),
                    wizard -> seen[0] = true);
            click(get(row(dialog, SDK), "btnInstall"));
            // Install may open the wizard after the click has returned, so the event loop runs
            // until the watch has seen it or stored a failure, such as its 60 s timeout.
            waitUntil(() -> seen[0] || failure[0] != null);
            rethrow(failure);
        });
    }

    private static List<String> listed(WizardDialog wizard) {
        List<String> names = new ArrayList<String>();
        for (Object tree : findAll(wizard.getShell(), Tree.class)) {
            for (TreeItem item : ((Tree) tree).getItems()) {
                names.add(item.getText());
            }
        }
        return names;
    }
}
