/*
 * Creates runtime configurations. Each new configuration has only a name; its device and symbol
 * set start null.
 */
package org.eclipse.mtj.internal.core.project.runtime;

import org.eclipse.mtj.core.project.runtime.MTJRuntime;

public class MTJRuntimeListUtils {

    private MTJRuntimeListUtils() {
    }

    /**
     * @return a new runtime configuration with that name
     */
    public static MTJRuntime createMTJRuntime(String name) {
        return new MTJRuntime(name);
    }
}
