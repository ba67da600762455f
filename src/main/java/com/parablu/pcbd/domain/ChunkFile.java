package com.parablu.pcbd.domain;

/**
 * A chunk of a synced file, embedded in BackUpImage.
 */
public class ChunkFile {

	private String md5;

	public String getMd5() {
		return md5;
	}

}
