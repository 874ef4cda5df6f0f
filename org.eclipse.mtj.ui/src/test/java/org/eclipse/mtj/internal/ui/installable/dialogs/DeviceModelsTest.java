/*
 * Checks the device model tiles of the SDK dialog. A contributed picture must be used for the
 * device it belongs to, and a device without a picture must get the default image. Selecting a
 * model must show a tooltip with its description. The test reaches the dialog's image table, combo
 * and composite, and the shell's tooltips, through the driver's get helper.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class DeviceModelsTest {

    @Test
    public void contributedPicturesAndTooltips() throws Exception {
        withDialog(showView(), dialog -> {
            // The image table is read from the SdkDialog class rather than from the dialog
            // instance.
            Hashtable<String, Image> images = get(SdkDialog.class, "modelImages");
            assertNotNull(images.get("acme_f700.jpg"));
            assertSame(images.get("acme_f700.jpg"), picture(dialog, "Acme F700"));
            // Acme F800 has no contributed picture, so its tile must show the image stored under
            // the default device key.
            assertSame(images.get(SdkDialog.DEFAULT_DEVICE), picture(dialog, "Acme F800"));

            select(get(dialog, "deviceModelCombo"), "Acme F700");
            boolean shown = false;
            ToolTip[] toolTips = get(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "toolTips");
            // GTK reports no visibility for a tooltip that is not a balloon
            for (ToolTip toolTip : toolTips) {
                // The flags are combined with OR across all the shell's tooltips, because the test
                // checks only that some live tooltip shows this device's text and description.
                shown |= toolTip != null && !toolTip.isDisposed()
                        && "Acme F700".equals(toolTip.getText())
                        && toolTip.getMessage().startsWith("Full touch phone with a 360x640 screen");
            }
            assertTrue("the device tooltip is shown", shown);
        });
    }

    /**
     * Finds the Text tile that shows the device name and returns the image of the first child of
     * that tile's parent, which the test treats as the picture Label.
     */
    private static Image picture(SdkDialog dialog, String device) {
        for (Control text : findAll((Composite) get(dialog, "phoneModelsComposite"), Text.class)) {
            if (((Text) text).getText().equals(device)) {
                return ((Label) text.getParent().getChildren()[0]).getImage();
            }
        }
        throw new AssertionError("no tile " + device);
    }
}
