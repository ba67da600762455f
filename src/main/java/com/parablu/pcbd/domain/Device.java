package com.parablu.pcbd.domain;

/**
 * A user's device (collection device); its backup records are kept in the collection named by destCollection.
 */
public class Device {

	private String deviceUUID;
	private String deviceName;
	private String userName;
	private String destCollection;
	private boolean blocked;
	private boolean filesDelStorageIssue;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public boolean isFilesDelStorageIssue() {
		return filesDelStorageIssue;
	}

}
