package com.parablu.pcbd.domain;

/**
 * A named option of a cloud, embedded in Cloud.
 */
public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

}
