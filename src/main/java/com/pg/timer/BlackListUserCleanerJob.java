/*
 * Quartz job that, when its trigger is enabled, cleans up after blocked and blacklisted users on
 * cloud 1. For each blocked user's blocked device it removes the device's database records, then
 * deletes files older than the cloud's retention window from that device's upload folder. It then
 * walks the blacklist: users who exist and have a backup target assigned are taken off it and have
 * their target reassigned, while the rest are kept out of the local restore list. The remaining
 * local blacklist names have their files restored concurrently.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz never starts a second run of this job while one is still executing, so these phases do
 * not overlap with themselves.
 */
@DisallowConcurrentExecution
public class BlackListUserCleanerJob extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(BlackListUserCleanerJob.class);
	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	

	/**
	 * Walks the tree depth first and deletes only regular files whose last-modified time is
	 * strictly before cutoffDate (epoch ms); directories are kept even when they end up empty. A
	 * path that is not a directory, or whose listing returns null on an I/O error, is skipped, and
	 * a failed delete is only logged.
	 */
	public static void deleteFilesOlderThan(File directory, long cutoffDate) {
		if (directory.isDirectory()) {

			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteFilesOlderThan(file, cutoffDate); // Recursive call
															// for
															// subdirectories
					} else {
						long lastModified = file.lastModified();
						if (lastModified < cutoffDate) {
							boolean deleted = file.delete();
							if (deleted) {
								logger.debug("Deleted file: " + file.getName());
							} else {
								logger.debug(
										"Failed to delete file: " + file.getName());
							}
						}
					}
				}
			}
		} 
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		if (PCHelperConstant.isJobEnabled("blackListUserCleanerJobTrigger")) {
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);


			List<User> blockedUsers = utilService.getAllBlockedUsers(
					cloudId);
			for (User blockUser : blockedUsers) {

			List<Device> blockedDevices = utilService.getAllBlockedDevices(
					cloudId, blockUser.getUserName());
			for (Device device : blockedDevices) {
				utilService.deleteAllBlukryptDbForDeviceUUID(
						cloud, device.getDeviceUUID(),
						device.getUserName(), device.getDestCollection());

				logger.debug("...delete files if any....."
						+ blockUser.getUserName() + "....."
						+ device.getDeviceName());
				String pathname = "/parablu/" + cloud.getCloudName()
						+ "/upload/" + device.getDeviceUUID();
				File targetDir = new File(pathname);

				// Days are turned into milliseconds in long arithmetic because of 24L, so large
				// day counts do not overflow int; for 30 days the cutoff is now minus
				// 2,592,000,000 ms.
				long cutoffDate = System.currentTimeMillis()
						- cloud.getNoDayOldFilesDelForBlockedUser()
								* 24L * 60 * 60 * 1000;

				logger.debug("...cutoffdate...." + cutoffDate);
				deleteFilesOlderThan(targetDir, cutoffDate);
			}

			}
			List<BlackListUser> blackListUsers = utilService.getAllBlackListUsers(cloudId);
			logger.debug("************* Black List User Cleaner Job started ***********"+CollectionUtils.isEmpty(blackListUsers));
			
			List<String> localBlackListUsers =	utilService.getAllUniqueBlackListUsersFromLocal(cloudId, cloud.getCloudName());
			logger.debug("@@@@BlackListUserFilesRetryJob started .... ");
			List<String>   blackListUsersFromMain =  new ArrayList<>();
			
			for (BlackListUser blackListUser : blackListUsers) {
				logger.debug("..check user... "+blackListUser.getUserName());
				User user = utilService.getUserInfoByName(cloudId, blackListUser.getUserName());
				// A blacklisted user who exists and has a backup target assigned is removed from
				// the blacklist; anyone else is recorded so that their local copy is excluded from
				// the restore below.
				if(user != null && user.isBackupTargetAssigned()) {
					utilService.deleteBlackListUserByUserName(cloudId, blackListUser.getUserName());
					utilService.changeTargetAssignByUserName(cloudId, blackListUser.getUserName());
				}else {
					blackListUsersFromMain.add(blackListUser.getUserName());
				}
			}
			
			// removeAll changes the list the service returned, so that list must be modifiable;
			// what is left are local blacklist names that are no longer pending in the main
			// blacklist.
			localBlackListUsers.removeAll(blackListUsersFromMain);
			logger.debug("..localBlackListUsers..."+localBlackListUsers.size());

			logger.debug("************* Black List User Cleaner Job started ***********");

			if (!CollectionUtils.isEmpty(localBlackListUsers)) {

				// Restores run on the common fork-join pool, so restoreMultiFileForBlackListUser
				// is called concurrently and shares the same cloud object.
				localBlackListUsers.parallelStream().forEach(blackListUser -> {
					logger.debug("... unique users list ..."+blackListUser);
					utilService.restoreMultiFileForBlackListUser(blackListUser, cloud);
					logger.debug("... user file moved... ");
				});
			}
		} else {
			logger.debug("BlackListUserCleanerJob ............... disabled");
		}

	}

}
