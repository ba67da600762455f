package com.parablu.pcbd.domain;

/**
 * A sync policy (collection syncPolicy). A dedup value of "user" keeps chunks apart per user.
 */
public class SyncPolicy {

	private String policyName;
	private int noOfDaysToPurgeFile;
	private String dedup;

	public int getNoOfDaysToPurgeFile() {
		return noOfDaysToPurgeFile;
	}

	public String getDedup() {
		return dedup;
	}

}
