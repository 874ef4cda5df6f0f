/*
 * Loads the plug-in's icons once, when the class is initialized, and keeps them as shared image
 * descriptors.
 */
package org.eclipse.mtj.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/**
 * The images of this plug-in, loaded from its icons folder.
 */
public class MTJUIPluginImages {

    public static final ImageDescriptor NON_TOUCH_PHONE = create("non_touch_phone.png"); //$NON-NLS-1$

    public static final ImageDescriptor TOUCH_TYPE_PHONE = create("touch_type_phone.png"); //$NON-NLS-1$

    public static final ImageDescriptor FULL_TOUCH_PHONE = create("full_touch_phone.png"); //$NON-NLS-1$

    public static final ImageDescriptor RESET_BUTTON = create("reset.png"); //$NON-NLS-1$

    private MTJUIPluginImages() {
    }

    /**
     * The path is resolved inside this class's bundle. Optional.get throws when an icon is
     * missing, and because that happens during static initialization, it makes the class fail to
     * load.
     */
    private static ImageDescriptor create(String fileName) {
        return ResourceLocator.imageDescriptorFromBundle(MTJUIPluginImages.class, "icons/" + fileName).get(); //$NON-NLS-1$
    }
}
