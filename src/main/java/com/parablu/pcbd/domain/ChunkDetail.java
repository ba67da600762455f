package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * The reference count of a stored chunk (collection chunkDetail).
 */
public class ChunkDetail {

	private ObjectId id;
	private String md5;
	private String userName;
	private int refCount;

	public String getMd5() {
		return md5;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

}
