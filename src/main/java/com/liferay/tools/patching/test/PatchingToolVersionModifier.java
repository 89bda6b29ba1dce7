/*
 * Temporarily changes patching.tool.version in build.properties in the working directory:
 * modifyVersion remembers the old value in a static field and then writes the new one, and
 * resetVersion writes the remembered value back, so resetVersion must follow a modifyVersion call.
 */
package com.liferay.tools.patching.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PatchingToolVersionModifier {
	
	public static void modifyVersion(int newVersion) throws IOException {
		Properties properties = new Properties();
		
		try (FileInputStream fileInputStream = new FileInputStream("build.properties")) {
			properties.load(fileInputStream);
		}
		
		String version = properties.getProperty("patching.tool.version");
		
		// A missing or non-numeric value throws NumberFormatException here, before the file is
		// rewritten.
		_currentVersion = Integer.valueOf(version);
		
		properties.setProperty("patching.tool.version", String.valueOf(newVersion));
		
		try (FileOutputStream fileOutputStream = new FileOutputStream("build.properties")) {
			// store rewrites the whole file, so its earlier comments and key order are not kept.
			properties.store(fileOutputStream, null);
		}
	}
	
	public static void resetVersion() throws IOException {
		Properties properties = new Properties();
		
		try (FileInputStream fileInputStream = new FileInputStream("build.properties")) {
			properties.load(fileInputStream);
		}
		
		properties.setProperty("patching.tool.version", String.valueOf(_currentVersion));
		
		try (FileOutputStream fileOutputStream = new FileOutputStream("build.properties")) {
			properties.store(fileOutputStream, null);
		}
	}
	
	private static int _currentVersion;

}
