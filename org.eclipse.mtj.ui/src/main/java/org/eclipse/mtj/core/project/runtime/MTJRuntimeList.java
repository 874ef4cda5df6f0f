/*
 * Holds a project's runtime configurations as a plain list, with the order and duplicates of
 * ArrayList.
 */
package org.eclipse.mtj.core.project.runtime;

import java.util.ArrayList;

/**
 * The runtime configurations of a project.
 */
public class MTJRuntimeList extends ArrayList<MTJRuntime> {

    private static final long serialVersionUID = 1L;
}
