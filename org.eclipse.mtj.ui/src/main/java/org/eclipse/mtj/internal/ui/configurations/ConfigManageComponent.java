/*
 * Shows a two-column table of runtime configurations with a button beside it that opens the SDK
 * dialog. The component owns its configuration list. Callers and the dialog add to the list
 * returned by getConfigurations, and refresh rebuilds the table from that list. The button
 * refreshes the table itself once the dialog's open call returns.
 */
package org.eclipse.mtj.internal.ui.configurations;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.mtj.core.project.runtime.MTJRuntime;
import org.eclipse.mtj.core.project.runtime.MTJRuntimeList;
import org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the runtime configurations that it manages, each with its device, and opens the Device
 * SDK Manager to add more.
 */
public class ConfigManageComponent extends Composite {

    /**
     * The list starts empty and is never replaced, so anything added through getConfigurations is
     * what refresh shows.
     */
    private final MTJRuntimeList configurations = new MTJRuntimeList();

    private final Table table;

    private final Button manageButton;

    public ConfigManageComponent(Composite parent, int style) {
        super(parent, style);
        // Two grid columns put the table on the left and the button on the right, with a 5-pixel
        // margin.
        GridLayoutFactory.fillDefaults().numColumns(2).margins(5, 5).applyTo(this);

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
        for (String title : new String[] { "Configuration", "Device" }) { //$NON-NLS-1$ //$NON-NLS-2$
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(title);
            column.setWidth(220);
        }

        manageButton = new Button(this, SWT.PUSH);
        manageButton.setText("Device SDK Manager..."); //$NON-NLS-1$
        // The button is top-aligned so it stays at the top while the table grows to fill the
        // remaining height.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(manageButton);
        manageButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog receives this component, and the table is refreshed once open
                // returns, so configurations added through the dialog appear in it.
                new SdkDialog(getShell(), ConfigManageComponent.this).open();
                refresh();
            }
        });
    }

    public MTJRuntimeList getConfigurations() {
        return configurations;
    }

    public Button getManageButton() {
        return manageButton;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Shows the runtime configurations again.
     */
    public void refresh() {
        // Clearing first means a configuration removed from the list also disappears from the
        // table. The rows follow the list order.
        table.removeAll();
        for (MTJRuntime configuration : configurations) {
            TableItem item = new TableItem(table, SWT.NONE);
            // Each configuration needs a device at this point; a configuration with a null device
            // throws a NullPointerException here.
            item.setText(new String[] { configuration.getName(), configuration.getDevice().getName() });
        }
    }
}
