package com.pg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the scheduler of applicationContext.xml with the three jobs. Its threads keep the program
 * running until it is stopped.
 */
public class Main {

	private static Logger logger = LogManager.getLogger(Main.class);

	public static void main(String[] args) throws SchedulerException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		context.registerShutdownHook();
		Scheduler scheduler = context.getBean(Scheduler.class);
		logger.info("Scheduler started with triggers " + scheduler.getTriggerKeys(GroupMatcher.anyGroup()));
	}

}
