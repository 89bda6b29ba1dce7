package com.liferay.tools.patching.text;

public final class Platform {

	/**
	 * The system dependent line separator character or characters.
	 */
	public static final String lineSeparator;

	static {
		// For example "\n" on Unix-like systems and "\r\n" on Windows.
		lineSeparator = System.getProperty("line.separator");
	}

}
