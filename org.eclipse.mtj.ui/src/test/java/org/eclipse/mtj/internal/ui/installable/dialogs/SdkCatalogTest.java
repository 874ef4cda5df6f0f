/*
 * Checks the SDK catalog in both cases. When the repository does not answer, the dialog falls back
 * to the offline list and logs that. When the repository answers, it shows the remote list. The
 * tests also check the categories, the SDK attributes parsed from the descriptors, and that the
 * dialog runs a given operation once.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mtj.core.installableSDK.internal.discovery.InstallableSDKCatalogItem;
import org.eclipse.mtj.internal.ui.installable.SdkCategoryItem;
import org.junit.Test;

@SuppressWarnings("restriction")
public class SdkCatalogTest {

    /**
     * These are the SDKs that the installed plug-ins contribute for the offline list.
     */
    static final List<String> OFFLINE_SDKS = Arrays.asList("Acme Classic SDK 1.0", "Acme Messenger SDK 1.0",
            "Acme Full Touch SDK 1.0", "Acme Touch and Type SDK 1.0");

    @Test
    public void offlineListWhenTheRepositoryDoesNotAnswer() throws Exception {
        withDialog(showView(), dialog -> {
            // Comparing the count as well as the names shows that no SDK is listed twice.
            assertEquals(OFFLINE_SDKS.size(), rows(dialog).size());
            assertTrue(rowNames(dialog).containsAll(OFFLINE_SDKS));
            // each category row heads its own SDKs
            List<SdkCategoryItem<?>> categories = findAll(viewer(dialog).getViewer().getControl(),
                    SdkCategoryItem.class);
            // The four offline SDKs fall into two category rows.
            assertEquals(2, categories.size());
            InstallableSDKCatalogItem fullTouch = (InstallableSDKCatalogItem) row(dialog, "Acme Full Touch SDK 1.0")
                    .getData();
            assertEquals("Acme Touch Phone SDKs", fullTouch.getCategory().getName());
            // The devices and JSRs keep the order of their child elements in the descriptor.
            assertEquals(Arrays.asList("Acme F700", "Acme F800", "Acme F900"), fullTouch.getDevices());
            assertEquals(Arrays.asList("JSR 179", "JSR 256"), fullTouch.getJsrs());
            assertEquals("360x640", fullTouch.getScreenSize());
            // the viewer runs the discovery through the dialog, which runs an operation once
            int[] runs = { 0 };
            // A one-element array acts as a counter the lambda can change; the assertion shows the
            // operation runs exactly once.
            dialog.run(true, true, monitor -> runs[0]++);
            assertEquals(1, runs[0]);
        });
        // The log is checked after the dialog closes, for the message recorded when the offline
        // fallback was taken.
        String log = Files.readString(Platform.getLogFileLocation().toFile().toPath());
        assertTrue(log.contains("No Network reading offline device list"));
    }

    @Test
    public void remoteListWhenTheRepositoryAnswers() throws Exception {
        withDialogOnSdkRepository(showView(), dialog -> {
            // Only the remote SDKs are listed, so the offline list is not merged into the remote
            // one.
            assertEquals(Arrays.asList("Acme Classic SDK 1.0", "Acme Full Touch SDK 2.0"), rowNames(dialog));
            InstallableSDKCatalogItem sdk = (InstallableSDKCatalogItem) row(dialog, "Acme Full Touch SDK 2.0")
                    .getData();
            assertEquals(Arrays.asList("Acme F1000", "Acme F1100"), sdk.getDevices());
            // The repository here is served from the local machine, and the site URL of a remote
            // SDK points there.
            assertTrue(sdk.getSiteUrl().startsWith("http://127.0.0.1:"));
        });
    }
}
