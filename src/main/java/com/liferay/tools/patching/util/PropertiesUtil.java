/*
 * Reads properties and returns trimmed values without throwing for missing input: a null
 * Properties gives null or an empty array, and a missing file gives an empty Properties. Load and
 * close failures are logged, and whatever was loaded is returned.
 */
package com.liferay.tools.patching.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesUtil {

	public static String[] getArrayProperty(Properties prop, String key) {
		if (prop == null) {
			return new String[0];
		}

		String value = prop.getProperty(key, "");

		if (value.equals("")) {
			return new String[0];
		}

		value = value.trim();

		// Empty entries between commas are kept, but split drops trailing ones; example: " a ,
		// b,,c, " trims to "a , b,,c," and ends as a, b, an empty string, and c.
		String[] values = value.split(",");

		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}

		return values;
	}

	public static String getProperty(Properties prop, String key) {
		if (prop == null) {
			return null;
		}

		String value = prop.getProperty(key);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	public static Properties readProperties(File file) {
		Properties prop = new Properties();

		if (!file.exists()) {
			return prop;
		}

		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(file);

			prop.load(fileInputStream);
		}
		catch (Exception e) {
			_log.error(e);
		}
		finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				}
				catch (Exception e) {
					_log.error(e);
				}
			}
		}

		return prop;
	}

	public static Properties readProperties(InputStream inputStream) {
		Properties prop = new Properties();

		try {
			prop.load(inputStream);
		}
		catch (Exception e) {
			_log.error(e);
		}
		finally {
			// The caller's stream is closed here even though this method did not open it, so the
			// caller can't read it again afterwards.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) {
					_log.error(e);
				}
			}
		}

		return prop;
	}

	private static final Logger _log = Logger.getLogger(PropertiesUtil.class);

}
