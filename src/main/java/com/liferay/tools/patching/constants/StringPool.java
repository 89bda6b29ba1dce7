/*
 * Holds the platform line separator as one shared constant.
 */
package com.liferay.tools.patching.constants;

public class StringPool {

	public static final String LINE_SEPARATOR = System.lineSeparator();

}
