/*
 * When the class loads, NLS fills each public static string field from the messages bundle, using
 * the key that has the same name as the field.
 */
package org.eclipse.mtj.internal.ui.installable;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "org.eclipse.mtj.internal.ui.installable.messages"; //$NON-NLS-1$
    public static String SdkCatalogViewer_2;
    public static String SdkCatalogViewer_3;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
   
}
