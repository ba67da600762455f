package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The values of settings.properties, read once. A system property of the same key overrides the
 * file.
 */
public final class PCHelperConstant {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/settings.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private PCHelperConstant() {
	}

	private static String getSetting(String key) {
		return System.getProperty(key, SETTINGS.getProperty(key));
	}

	public static boolean isJobEnabled(String triggerName) {
		return Boolean.parseBoolean(getSetting(triggerName + ".enabled"));
	}

	public static String getComponentName() {
		return getSetting("component.name");
	}

	/**
	 * The upload root + cloudName + "/upload/", ending in the separator so that a device UUID can
	 * be appended directly.
	 */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return getSetting("upload.root") + cloudName + "/upload/";
	}

}
