/*
 * Holds the title and the message text of a device tooltip as a mutable pair. The no-argument
 * constructor leaves both values null until the setters fill them.
 */
package org.eclipse.mtj.internal.ui.device.models;

public class DeviceTooltip {

	 private String titleMsg;
	 private String mesaageInfo;
	 
	 public DeviceTooltip() {
	}
	 public  DeviceTooltip(String titleMsg,String mesaageInfo) {
		this.titleMsg=titleMsg;
		this.mesaageInfo=mesaageInfo;
	}
	
	 public String getTitleMsg() {
		return titleMsg;
	}

	public void setTitleMsg(String titleMsg) {
		this.titleMsg = titleMsg;
	}

	public String getMesaage() {
		return mesaageInfo;
	}

	public void setMesaage(String mesaage) {
		this.mesaageInfo = mesaage;
	}
	 
	
	
	
}
