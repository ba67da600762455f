package com.parablu.pcbd.domain;

/**
 * A user held on the blacklist (collection blackListUser).
 */
public class BlackListUser {

	private String userName;

	public String getUserName() {
		return userName;
	}

}
