/*
 * Checks that the runtime configurations view is part of the default perspective and that its
 * button opens the SDK dialog tied to its component.
 */
package org.eclipse.mtj.internal.ui.configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class RuntimeConfigurationsViewTest {

    @Test
    public void viewShownAtStartOpensTheDeviceSdkManager() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // The test assumes the workbench starts in the resource perspective; the reset below
        // restores that perspective's default views.
        assertEquals("org.eclipse.ui.resourcePerspective", page.getPerspective().getId());
        // what the perspective shows at first start, whatever other tests opened
        page.resetPerspective();
        RuntimeConfigurationsView view = (RuntimeConfigurationsView) page.findView(RuntimeConfigurationsView.ID);
        assertNotNull("the view is shown at start", view);
        ConfigManageComponent component = view.getConfigManageComponent();
        SdkDialogDriver.withDialog(component, dialog -> {
            assertEquals("Device SDK Manager", dialog.getShell().getText());
            // The dialog must hold the same component that opened it, since it adds configurations
            // to that component.
            assertSame(component, dialog.getConfigManageComponent());
        });
    }
}
