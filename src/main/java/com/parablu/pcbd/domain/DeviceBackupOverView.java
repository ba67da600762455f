package com.parablu.pcbd.domain;

/**
 * The backup overview of a device (collection deviceBackupOverView).
 */
public class DeviceBackupOverView {

	private String deviceUUID;
	private long lastHeardTime;

	public long getLastHeardTime() {
		return lastHeardTime;
	}

}
