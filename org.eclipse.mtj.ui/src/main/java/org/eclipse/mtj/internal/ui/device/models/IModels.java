/*
 * Declares lookups of SWT images by name for a given list, and of device tooltips by key.
 */
package org.eclipse.mtj.internal.ui.device.models;

import java.util.Hashtable;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public interface IModels {

	public Hashtable<String, Image> getModelImages(List<String> images);

	public Hashtable<String, DeviceTooltip> getDevicestooltip();

}
