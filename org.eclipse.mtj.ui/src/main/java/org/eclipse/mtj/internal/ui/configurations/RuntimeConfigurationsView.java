/*
 * Hosts the runtime configurations component in a workbench view. The component exists only after
 * the workbench calls createPartControl.
 */
package org.eclipse.mtj.internal.ui.configurations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The Runtime Configurations view: holds one ConfigManageComponent.
 */
public class RuntimeConfigurationsView extends ViewPart {

    /**
     * This must match the view ID that the workbench looks up; the tests find the view through it.
     */
    public static final String ID = "org.eclipse.mtj.ui.runtimeConfigurationsView"; //$NON-NLS-1$

    private ConfigManageComponent configManageComponent;

    @Override
    public void createPartControl(Composite parent) {
        configManageComponent = new ConfigManageComponent(parent, SWT.NONE);
    }

    public ConfigManageComponent getConfigManageComponent() {
        return configManageComponent;
    }

    @Override
    public void setFocus() {
        // Delegating here requires createPartControl to have run first; before that the component
        // is null.
        configManageComponent.setFocus();
    }
}
