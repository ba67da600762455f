/*
 * Quartz job that deletes the database records of blocked devices that have been silent longer
 * than the cloud's retention window on cloud 1. It first checks the scheduler's running jobs and
 * stops if another job instance is already running for the same trigger; then, when the trigger is
 * enabled, it walks each blocked user's blocked devices. A device is processed only if it has no
 * storage-issue flag, its last heard time is before the cutoff and its blocked record is not yet
 * marked as database-deleted. That mark is set only after every record has been removed, so a
 * partial deletion is retried on a later run.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlockedDeviceUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

@DisallowConcurrentExecution
public class DeleteBlockedUserDeviceDBCleanerJob extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(DeleteBlockedUserDeviceDBCleanerJob.class);
	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	

	/**
	 * Removes the directory and everything under it in one call when it exists; an IOException is
	 * logged and not rethrown.
	 */
	public static void deleteFilesOlderThan(File directory, long cutoffDate) {
		if (directory.exists() && directory.isDirectory()) {

			try {
		        FileUtils.deleteDirectory(directory);
		    } catch (IOException e) {
		        logger.error("....unable to delete path...."+directory);
		    }
		} 
	}


	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		
		
		   String cronExpression = "";
		    try {
		        // A different job object attached to the same trigger means a run is already
		        // underway, so this run returns early; the cron expression is kept only for the
		        // start log. If the scheduler cannot be queried, the check is skipped and the job
		        // continues.
		        List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
		        if (jobs != null && !jobs.isEmpty()) {
		            for (JobExecutionContext job : jobs) {
		                if (job.getTrigger().equals(context.getTrigger())) {
		                    if (job.getTrigger() instanceof CronTrigger) {
		                        CronTrigger cronTrigger = (CronTrigger) job.getTrigger();
		                        cronExpression = cronTrigger.getCronExpression();
		                    }
		                    if (!job.getJobInstance().equals(this)) {

		    					logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+this);
		                        return;
		                    }
		                }
		            }
		        }
		    } catch (SchedulerException e) {

				logger.debug(""+e);
				logger.error(""+e.getCause());
		        
		    }
				
		    
		    if (PCHelperConstant.isJobEnabled("deleteBlockedUserDeviceDBCleanerJobTrigger")) {
			logger.debug("************* Delete Blocked UserDevice DBCleanerJob started ***********"+cronExpression);
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);


			List<User> blockedUsers = utilService.getAllBlockedUsers(cloudId);
			for (User blockUser : blockedUsers) {

			List<Device> blockedDevices = utilService.getAllBlockedDevices(
					cloudId, blockUser.getUserName());
			for (Device device : blockedDevices) {

				// Devices flagged with a storage issue for file deletion are left untouched.
				if(device.isFilesDelStorageIssue()) {
					continue;
				}
				
				DeviceBackupOverView deviceBackupOverView = utilService.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
				

				// Uses the same cutoff as the blocked-user cleaner: for 30 days it is now minus
				// 2,592,000,000 ms, computed in long because of 24L.
				long cutoffDate = System.currentTimeMillis()
						- cloud.getNoDayOldFilesDelForBlockedUser()
								* 24L * 60 * 60 * 1000;

				Calendar time=Calendar.getInstance(); 
				// The hour is only logged and has no effect on which devices are processed.
				int hour=time.get(Calendar.HOUR_OF_DAY);
				logger.debug(deviceBackupOverView.getLastHeardTime()+"...cutoffdate...." + cutoffDate+"...ime..."+hour);

				if (deviceBackupOverView.getLastHeardTime() < cutoffDate) {
					logger.debug("...delete-user-db datadelete....."
							+ blockUser.getUserName() + "....."
							+ device.getDeviceName()+"...."+device.getDeviceUUID());
					BlockedDeviceUser blockedDeviceUser= utilService.getBlockedDeviceUser(cloudId, device.getDeviceUUID(), blockUser.getUserName());
					// A missing blocked record, or one already marked isDbRecDeleted, skips the
					// deletion, so repeated runs do not delete the same device's records again.
					if(blockedDeviceUser != null && !blockedDeviceUser.isDbRecDeleted()) {
						logger.debug("...delete-user-dbrecord....."
								+ blockUser.getUserName() + "....."
								+ device.getDeviceUUID());
						
						boolean allRecDeleted = utilService.deleteAllBlukryptDbForDeviceUUID(
								cloud, device.getDeviceUUID(),
								device.getUserName(), device.getDestCollection());
						
						// Progress is recorded only when the service reports that all records were
						// deleted; otherwise the device stays pending for the next run.
						if(allRecDeleted) {
							utilService.updateBlockedDeviceDBProgress(cloudId, device.getDeviceUUID(), blockUser.getUserName(), true);
						}
					}
				}else {
					logger.debug("...return getLastHeardTime  < cutoffDate..."+hour);
				}

			}

			}
			logger.debug("************* Delete Blocked UserDevice DBCleanerJob ended ***********");
			
				
			}  else {
				logger.debug("DeleteBlockedUserDeviceDBCleanerJob ............... disabled");
			}

	}

}
