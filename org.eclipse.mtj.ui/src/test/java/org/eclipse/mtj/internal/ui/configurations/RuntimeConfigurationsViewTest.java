package org.eclipse.mtj.internal.ui.configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class RuntimeConfigurationsViewTest {

    @Test
    public void viewShownAtStartOpensTheDeviceSdkManager() throws Exception {
        RuntimeConfigurationsView view = (RuntimeConfigurationsView) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().findView(RuntimeConfigurationsView.ID);
        assertNotNull("the view is shown at start", view);
        ConfigManageComponent component = view.getConfigManageComponent();
        SdkDialogDriver.withDialog(component, dialog -> {
            assertEquals("Device SDK Manager", dialog.getShell().getText());
            assertSame(component, dialog.getConfigManageComponent());
        });
    }
}
