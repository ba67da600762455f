/*
 * Holds a cloud's id, name, blocked-user file age in days and its named options, read through
 * getters only.
 */
package com.parablu.pcbd.domain;

import java.util.List;

/**
 * The cloud that the gateway serves (collection cloud).
 */
public class Cloud {

	private int cloudId;
	private String cloudName;
	/**
	 * Days; the tests set 30, so 31-day-old files count as old and 29-day-old ones do not.
	 */
	private int noDayOldFilesDelForBlockedUser;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public int getNoDayOldFilesDelForBlockedUser() {
		return noDayOldFilesDelForBlockedUser;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

}
