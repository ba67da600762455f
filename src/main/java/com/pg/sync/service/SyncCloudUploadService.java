package com.pg.sync.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.domain.FileInfo;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Reads and removes the records that the gateway keeps of the files it uploaded.
 */
public class SyncCloudUploadService {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The record of the file uploaded for that backup image id, or null.
	 */
	public FileInfo getFileFromPG(String cloudName, String fileId, boolean flag) {
		return mongoTemplate.findOne(query(where("fileId").is(fileId)), FileInfo.class);
	}

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName) {
		mongoTemplate.remove(fileInfo);
	}

}
