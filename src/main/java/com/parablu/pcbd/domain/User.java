/*
 * Holds a user's name, flags and sync policy name, mapped from MongoDB and read through getters
 * only.
 */
package com.parablu.pcbd.domain;

/**
 * A user of the cloud (collection user).
 */
public class User {

	private String userName;
	private boolean blocked;
	private boolean backupTargetAssigned;
	private String syncPolicyName;

	public String getUserName() {
		return userName;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

}
