/*
 * Quartz job that purges sync backups older than each user's policy retention on cloud 1. For
 * every user whose sync policy has purge days above zero, it fetches the expired backup images
 * and, one image at a time, removes the uploaded chunks through the sync upload service and on
 * local disk, drops any shared-file entry, lowers chunk reference counts and overview totals,
 * deletes the database and temp-db records and subtracts the size from the daily sync overview.
 * After a user's images are handled, files older than the same number of days under the upload
 * path's chunk folder are removed. Errors in most per-image steps are logged and the loop goes on.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Quartz keeps the JobDataMap after each run and never runs two instances of this job at the same
 * time.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {
	private static final String GATEWAY_NAME = PCHelperConstant.getComponentName();
	private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";
	/**
	 * Equals 24 * 60 * 60 * 1000; it is declared long so noOfDays * DAY_IN_MS is computed in long
	 * and does not overflow.
	 */
	private static final long DAY_IN_MS = 86400000;
	private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG = " error trying to delete files from pg .......";
	private static Logger logger = LogManager.getLogger(BlukryptDeleteExpiredSyncFilesJob.class);
	private UtilService utilService;
	private SyncCloudUploadService syncCloudUploadService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
		this.syncCloudUploadService = syncCloudUploadService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		if (PCHelperConstant.isJobEnabled("blukryptDeleteExpiredSyncFilesTrigger")) {
			logger.debug("Start of BlukryptDeleteExpiredSyncFilesJob ...................");

			int cloudId = 1;
			int noOfDays = 0;

			Cloud cloud = utilService.getCloud(cloudId);
			String cloudName = cloud.getCloudName();
			// The flag is fixed to true here, so the purge runs whenever the trigger is enabled.
			boolean isExpiredFileDeleteEnabled = true;
			if (isExpiredFileDeleteEnabled) {
				List<User> users = utilService.getAllUser(cloudId);
				for (User user : users) {
					if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
						SyncPolicy syncPolicy = utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
						if (syncPolicy != null) {
							noOfDays = syncPolicy.getNoOfDaysToPurgeFile();
							// Zero or negative purge days turn purging off for this user.
							if (noOfDays > 0) {
								// For 7 days the cutoff is now minus 604,800,000 ms; images older
								// than this are returned for deletion.
								long filesExpiredDate = System.currentTimeMillis() - (noOfDays * DAY_IN_MS);
								String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
										+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
								List<BackUpImage> files = utilService.getAllSyncFilesToBeDeletedByUserName(cloudId,
										filesExpiredDate, user.getUserName(), user);
								if (!CollectionUtils.isEmpty(files)) {
									for (BackUpImage backUpImage : files) {
										if (backUpImage == null) {
											continue;
										}

										// A failure in the PG-or-local deletion, the database
										// delete or the overview update is caught inside that
										// step, so the remaining steps for the image still run.
										deleteFilesFromPGOrCloud(cloud, backUpImage.getId());

										deleteFileEntryIfFileShared(backUpImage);

										deleteFilesFromDb(cloud, backUpImage, user);

										utilService.removeBackupFromTempDb(cloud, backUpImage.getId(), true);
										updateDailySyncOverView(cloudId, filesExpiredDate, backUpImage.getSize());
									}

									// Runs once per user after all of that user's images, and uses
									// the same noOfDays as the database cutoff.
									deleteFiles(path, noOfDays);
								}
								logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");

							}
						}
					}
				}
			}
		} else {
			logger.debug("BlukryptDeleteExpiredSyncFilesJob ............. disabled");
		}
	}

	/**
	 * Converts the expiry timestamp to midnight of that day before updating the
	 * daily sync overview with the purged size.
	 */
	private void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
		// Any exception from the conversion or the update is logged and swallowed, so the purge
		// loop continues.
		try {
			filesExpiredDate = convertDateWithTimeStampToDate(filesExpiredDate);
			utilService.updateDailySyncOverView(cloudId, filesExpiredDate, size);
		} catch (Exception e) {
			logger.error("Exception:" + e);
			logger.trace("Exception" + e.getMessage());
		}

	}

	/**
	 * The digits in the pattern are literals, so formatting keeps only the local year, month and
	 * day, and parsing that string back yields local midnight; a timestamp at 15:42 on some day
	 * becomes 00:00 of that day in the JVM's default time zone.
	 */
	private long convertDateWithTimeStampToDate(long filesExpiredDate) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.00.00.00");
		Date resultdate = new Date(filesExpiredDate);
		String formatted = sdf.format(resultdate);
		Date date = sdf.parse(formatted);
		return date.getTime();

	}

	private void deleteFilesFromDb(Cloud cloud, BackUpImage backUpImage, User user) {
		try {

			logger.debug(backUpImage.getLastServerModifiedTime() + " deleteFilesFromDb............. "
					+ backUpImage.getFileName() + " ... user name ...." + backUpImage.getUserName());
			try {
				// Images already marked DELETED or RESTORED (case-insensitive) skip the chunk
				// ref-count decrement and the user and global sync overview reductions, but their
				// record is still deleted below.
				if (!backUpImage.getStatus().equalsIgnoreCase("DELETED")
						&& !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
					int cloudId = cloud.getCloudId();
					List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
					if (chunkFiles != null && !CollectionUtils.isEmpty(chunkFiles)) {
						reduceRefCountinChunkDetail(cloudId, chunkFiles, backUpImage.getUserName());

					}
					utilService.updateUserSyncOverview(backUpImage.getUserName(), backUpImage.getSize());
					utilService.updateSyncOverview(backUpImage.getSize());

				}
				utilService.deleteSyncBackUpImage(cloud.getCloudId(), backUpImage, user, null);

			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(ERROR_TRYING_TO_DELETE + e);
				logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
			logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());

		}
	}

	/**
	 * For each chunk of the image, looks up its ChunkDetail by md5 under the user's dedup setting
	 * and lowers the reference count by one, never below zero; chunks with no detail are skipped.
	 */
	private void reduceRefCountinChunkDetail(int cloudId, List<ChunkFile> chunkFiles, String userName) {
		/**
		 * find the dedup value from the user's sync policy and reduce the ref
		 * count for the chunks.
		 */
		String dedupVal = getDedupValue(userName);

		for (ChunkFile chunkFile : chunkFiles) {
			ChunkDetail chunkDetail = utilService.getChunkDetailForMd5ForRestore(cloudId, chunkFile.getMd5(), dedupVal,
					userName, true, false);

			if (chunkDetail != null) {
				logger.debug("Chunk detail md5 is " + chunkDetail.getMd5());
				if (chunkDetail.getRefCount() > 0) {
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
					utilService.updateChunkDetail(cloudId, chunkDetail);
				}
			}
		}

	}

	/**
	 * Looks up the user and their sync policy on cloud 1 and returns the policy's dedup value, or
	 * null when the user is not found.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User user = utilService.getUserInfoByName(1, userName);
		if (user != null) {

			SyncPolicy syncPolicy = utilService.getSyncPolicyByPolicyName(1, user.getSyncPolicyName());
			dedupVal = syncPolicy.getDedup();

		}
		return dedupVal;
	}

	/**
	 * Asks the sync upload service for the FileInfo of this image id. When one is found, for each
	 * chunk name that exists under the upload path plus deviceUUID plus chunk, it asks the service
	 * to delete the uploaded file, deletes the local chunk and then closes the gap in its numbered
	 * copies. Chunk names missing on disk are skipped, and an error on one chunk is logged without
	 * stopping the rest.
	 */
	private void deleteFilesFromPGOrCloud(Cloud cloud, ObjectId backUpImageId) {
		try {

			String cloudName = cloud.getCloudName();

			FileInfo fileInfo = syncCloudUploadService.getFileFromPG(cloudName, backUpImageId.toString(), false);
			logger.debug("file received from pg ......" + fileInfo);
			if (fileInfo != null) {
				String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) +
										fileInfo.getDeviceUUID();

				String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ "chunk";

				for (String fileName : fileInfo.getChunkFiles()) {
					try {
						logger.debug("Cloud upload  FILE started ..... " + fileName);
						File file = new File(chunkFilePath + "/" + fileName);
						if (file.exists()) {
							logger.debug(" file exists............." + file.getPath() + "......." + file.getName());

							logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. "
									+ fileInfo.getFileName() + " ... user name ...." + fileInfo.getUserName());
							try {
								// deleting the files on PG
								syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName, GATEWAY_NAME);

							} catch (Exception e) {
								logger.debug(ERROR_TRYING_TO_DELETE + e);
								logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
							}

							// deleting the files on local
							file.delete();
							// shift the numbered dedup copies (_1, _2, ...) down by one slot
							int dedupCount = 1;
							String destPath = file.getPath() + "_" + dedupCount;
							String path = file.getPath();
							// Trace for chunk X: X_1 is copied onto X and deleted, then X_2 onto
							// X_1, X_3 onto X_2, and so on until the next X_n is missing; from the
							// second step on, file is pointed at the previous slot.
							while (new File(destPath).exists()) {
								File dedupFile = new File(destPath);
								if (dedupFile.exists()) {
									if (dedupCount >= 2) {
										file = new File(path + "_" + (dedupCount - 1));
									}
									FileUtils.copyFile(dedupFile, file);
									dedupFile.delete();
									dedupCount++;
									destPath = path + "_" + dedupCount;
								}
							}
						}

					} catch (Exception e) {
						logger.debug(" error trying to delete local file ......." + e);
						logger.error(" error trying to delete local file ......." + e.getMessage());
					}
				}

			}
			logger.debug(" after deleting  files from pg ... ");
		} catch (Exception e) {
			logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
			logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());

		}

	}

	/**
	 * Returns true when any non-null customisable detail of the cloud is named "Expired Files
	 * Delete Enabled", compared case-insensitively; the detail's value is not read.
	 */
	private boolean isExpiredFileDeleteEnabledForCloud(Cloud cloud) {
		boolean isExpiredFileDeleteEnabled = false;
		/**
		 * null entries are removed from the customisable details before checking.
		 **/
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// Removes null entries from the cloud's own list in place, so the list must be modifiable
		// and the cloud object is changed.
		list.removeAll(Collections.singleton(null));

		if (!CollectionUtils.isEmpty(list)) {

			for (CloudCustomisableDetails cloudCustomisableDetails : list) {
				if (cloudCustomisableDetails != null && !StringUtils.isEmpty(cloudCustomisableDetails.getName())) {
					if ("Expired Files Delete Enabled"
							.equalsIgnoreCase(cloudCustomisableDetails.getName())) {
						isExpiredFileDeleteEnabled = true;
						break;
					}
				}

			}
		}
		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Removes the shared-file entry that matches the image's device path, file name and user name.
	 */
	private void deleteFileEntryIfFileShared(BackUpImage backUpImage) {
		utilService.deleteSharedFileImage(backUpImage.getDevicePath(), backUpImage.getFileName(), backUpImage.getUserName());
	}
	
	/**
	 * Deletes every regular file under path, in all subdirectories, whose last-modified time is at
	 * or before now minus noOfDays. Directories themselves are kept, and deleteQuietly ignores
	 * delete failures. A path that is not a directory does nothing.
	 */
	private void deleteFiles(String path, int noOfDays) {
		Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);
		File targetDir = new File(path);
		logger.debug(" Target Directory path to delete old files ........." + path);
		if (targetDir.isDirectory()) {
			Iterator<File> filesToDelete = FileUtils.iterateFiles(targetDir, new AgeFileFilter(oldestAllowedFileDate),
					TrueFileFilter.INSTANCE);
			while (filesToDelete.hasNext()) {
				File fileToDelete = filesToDelete.next();
				FileUtils.deleteQuietly(fileToDelete);
			}

		}
	}
	

}
