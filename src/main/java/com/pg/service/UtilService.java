package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.data.mongodb.core.query.Update.update;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.BlockedDeviceUser;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Reads and writes the gateway's MongoDB store and upload folders for the jobs. The cloudId picks
 * the Cloud document only. Overviews, shared-file entries and temporary entries have no domain
 * class: they are plain documents in the collections named below.
 */
public class UtilService {

	private static final String USER_SYNC_OVERVIEW = "userSyncOverview";
	private static final String SYNC_OVERVIEW = "syncOverview";
	private static final String DAILY_SYNC_OVERVIEW = "dailySyncOverview";
	private static final String SHARED_FILE_IMAGE = "sharedFileImage";
	private static final String TEMP_BACKUP_IMAGE = "tempBackUpImage";
	private static final String TOTAL_SIZE = "totalSize";
	private static final String USER_NAME = "userName";
	private static final String DEVICE_UUID = "deviceUUID";
	/** Dedup value of a sync policy whose chunks are kept apart per user. */
	private static final String USER_DEDUP = "user";

	private static Logger logger = LogManager.getLogger(UtilService.class);
	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}

	public List<User> getAllUser(int cloudId) {
		return mongoTemplate.findAll(User.class);
	}

	public List<User> getAllBlockedUsers(int cloudId) {
		return mongoTemplate.find(query(where("blocked").is(true)), User.class);
	}

	public User getUserInfoByName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where(USER_NAME).is(userName)), User.class);
	}

	public List<Device> getAllBlockedDevices(int cloudId, String userName) {
		return mongoTemplate.find(query(where(USER_NAME).is(userName).and("blocked").is(true)), Device.class);
	}

	/**
	 * Removes the device's records from destCollection and tells whether none of them is left.
	 */
	public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName,
			String destCollection) {
		Query deviceRecords = query(where(DEVICE_UUID).is(deviceUUID));
		mongoTemplate.remove(deviceRecords, destCollection);
		return !mongoTemplate.exists(deviceRecords, destCollection);
	}

	public List<BlackListUser> getAllBlackListUsers(int cloudId) {
		return mongoTemplate.findAll(BlackListUser.class);
	}

	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		mongoTemplate.remove(query(where(USER_NAME).is(userName)), BlackListUser.class);
	}

	public void changeTargetAssignByUserName(int cloudId, String userName) {
		mongoTemplate.updateMulti(query(where(USER_NAME).is(userName)), update("backupTargetAssigned", false),
				User.class);
	}

	private static File getBlackListFolder(String cloudName) {
		return new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + "blacklist");
	}

	/**
	 * The users whose files this gateway holds on its own disk: one folder each under the
	 * blacklist folder of the upload path. Empty when that folder is missing.
	 */
	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String cloudName) {
		String[] userFolders = getBlackListFolder(cloudName).list(DirectoryFileFilter.INSTANCE);
		return userFolders == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(userFolders));
	}

	/**
	 * Moves the user's held files back to the same relative path under the upload path, then
	 * removes the user's folder from the blacklist folder.
	 */
	public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
		File uploadFolder = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName()));
		File userFolder = new File(getBlackListFolder(cloud.getCloudName()), userName);
		try {
			for (File file : FileUtils.listFiles(userFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
				File target = new File(uploadFolder, userFolder.toPath().relativize(file.toPath()).toString());
				FileUtils.forceMkdirParent(target);
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			FileUtils.deleteDirectory(userFolder);
		} catch (IOException e) {
			logger.error("....unable to restore files of user...." + userName + "...." + e.getMessage());
		}
	}

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where(DEVICE_UUID).is(deviceUUID)), DeviceBackupOverView.class);
	}

	private static Query blockedDeviceUserQuery(String deviceUUID, String userName) {
		return query(where(DEVICE_UUID).is(deviceUUID).and(USER_NAME).is(userName));
	}

	public BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID, String userName) {
		return mongoTemplate.findOne(blockedDeviceUserQuery(deviceUUID, userName), BlockedDeviceUser.class);
	}

	public void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID, String userName, boolean dbRecDeleted) {
		mongoTemplate.updateFirst(blockedDeviceUserQuery(deviceUUID, userName), update("dbRecDeleted", dbRecDeleted),
				BlockedDeviceUser.class);
	}

	public SyncPolicy getSyncpolicyByName(int cloudId, String name) {
		return mongoTemplate.findOne(query(where("policyName").is(name)), SyncPolicy.class);
	}

	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String name) {
		return getSyncpolicyByName(cloudId, name);
	}

	public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId, long filesExpiredDate, String userName,
			User user) {
		return mongoTemplate.find(query(where(USER_NAME).is(userName).and("lastServerModifiedTime").lt(filesExpiredDate)),
				BackUpImage.class);
	}

	public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
		mongoTemplate.remove(query(where("devicePath").is(devicePath).and("fileName").is(fileName).and(USER_NAME)
				.is(userName)), SHARED_FILE_IMAGE);
	}

	/**
	 * The chunk detail of that md5. Where the dedup value keeps chunks apart per user, it must also
	 * be that user's; a null dedup value looks up by md5 alone.
	 */
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupVal, String userName,
			boolean flag, boolean secondFlag) {
		Criteria chunk = where("md5").is(md5);
		if (USER_DEDUP.equalsIgnoreCase(dedupVal)) {
			chunk.and(USER_NAME).is(userName);
		}
		return mongoTemplate.findOne(query(chunk), ChunkDetail.class);
	}

	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		mongoTemplate.save(chunkDetail);
	}

	public void updateUserSyncOverview(String userName, long size) {
		mongoTemplate.updateFirst(query(where(USER_NAME).is(userName)), new Update().inc(TOTAL_SIZE, -size),
				USER_SYNC_OVERVIEW);
	}

	public void updateSyncOverview(long size) {
		mongoTemplate.updateFirst(new Query(), new Update().inc(TOTAL_SIZE, -size), SYNC_OVERVIEW);
	}

	/**
	 * Takes size off the total of the day that starts at date.
	 */
	public void updateDailySyncOverView(int cloudId, long date, double size) {
		mongoTemplate.updateFirst(query(where("date").is(date)), new Update().inc(TOTAL_SIZE, -size),
				DAILY_SYNC_OVERVIEW);
	}

	public void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, Object option) {
		mongoTemplate.remove(backUpImage);
	}

	public void removeBackupFromTempDb(Cloud cloud, ObjectId id, boolean flag) {
		mongoTemplate.remove(query(where("_id").is(id)), TEMP_BACKUP_IMAGE);
	}

}
