/*
 * Shows a device's SDK and lets the user rename the device, then saves the registry. setDevice
 * must be called before the dialog opens, because createDialogArea builds the fields from it.
 * okPressed reads the name field that createDialogArea created. Since registry queries hand out
 * the registry's own device objects, renaming one and calling store persists the new name.
 */
package org.eclipse.mtj.ui.editors.device;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.core.persistence.PersistenceException;
import org.eclipse.mtj.core.sdk.device.IDevice;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the SDK of a device and lets the user rename the device. OK saves the device registry.
 */
public class DeviceEditorDialog extends Dialog {

    /**
     * When this is null, createDialogArea shows only a message and never creates nameText.
     * okPressed checks the same null case, so it never reads the missing field.
     */
    private IDevice device;

    private Text nameText;

    public DeviceEditorDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * @param device the device to edit; null opens the dialog with nothing to edit
     */
    public void setDevice(IDevice device) {
        this.device = device;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit Device"); //$NON-NLS-1$
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);
        if (device == null) {
            new Label(composite, SWT.NONE).setText("No device to edit."); //$NON-NLS-1$
            return composite;
        }
        new Label(composite, SWT.NONE).setText("SDK:"); //$NON-NLS-1$
        new Label(composite, SWT.NONE).setText(device.getSDKName());
        new Label(composite, SWT.NONE).setText("Name:"); //$NON-NLS-1$
        nameText = new Text(composite, SWT.BORDER);
        nameText.setText(device.getName());
        GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT).applyTo(nameText);
        return composite;
    }

    @Override
    protected void okPressed() {
        if (device != null) {
            // Surrounding spaces are trimmed, so a name of only spaces becomes an empty name.
            device.setName(nameText.getText().trim());
            try {
                // This writes every device in the registry, not only the one being edited.
                MTJCore.getDeviceRegistry().store();
            } catch (PersistenceException e) {
                ErrorDialog.openError(getShell(), "Edit Device", e.getMessage(), //$NON-NLS-1$
                        new Status(IStatus.ERROR, "org.eclipse.mtj.ui", e.getMessage(), e)); //$NON-NLS-1$
                // Returning here keeps the dialog open after a save error. The name has already
                // been changed in memory at this point.
                return;
            }
        }
        super.okPressed();
    }
}
