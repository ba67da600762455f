/*
 * Holds one synced file as mapped from MongoDB, with getters only: owner, name, device path,
 * status, size, last server change and the md5 of each chunk.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A synced file of a user (collection backUpImage).
 */
public class BackUpImage {

	private ObjectId id;
	private String userName;
	private String fileName;
	private String devicePath;
	private String status;
	private long size;
	/**
	 * Milliseconds; getAllSyncFilesToBeDeletedByUserName picks files whose value lies before the
	 * expiry cutoff.
	 */
	private long lastServerModifiedTime;
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getStatus() {
		return status;
	}

	public long getSize() {
		return size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

}
