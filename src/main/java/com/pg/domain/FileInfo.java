package com.pg.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * The record the gateway keeps of a file it uploaded (collection fileInfo); fileId is the BackUpImage id.
 */
public class FileInfo {

	private ObjectId id;
	private String fileId;
	private String deviceUUID;
	private String fileName;
	private String userName;
	private long uploadedTimestamp;
	private List<String> chunkFiles;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUserName() {
		return userName;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

}
