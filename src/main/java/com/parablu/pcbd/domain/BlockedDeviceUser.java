package com.parablu.pcbd.domain;

/**
 * The cleaning progress of a blocked user's device (collection blockedDeviceUser).
 */
public class BlockedDeviceUser {

	private String deviceUUID;
	private String userName;
	private boolean dbRecDeleted;

	public boolean isDbRecDeleted() {
		return dbRecDeleted;
	}

}
