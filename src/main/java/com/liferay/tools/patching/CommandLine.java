/*
 * Parses the program arguments once, in the constructor, into a profile, an action and extra
 * arguments, which the getters return. A first argument counts as a profile only if it starts with
 * the test prefix or a matching ".properties" file exists.
 */
package com.liferay.tools.patching;

import java.io.File;

/**
 * Holds information about the command-line.
 */
public final class CommandLine {
	
	/**
	 * @return the action
	 */
	public final String getAction() { return action; }
	
	/**
	 * @return extra command-line parameters
	 */
	public final String[] getArgs() { return args; }
	
    /**
	 * @return the patching profile to use, defaults to "default"
	 */
	public final String getProfile() {
		return profile;
	}

	public CommandLine(String[] _args) {
		// No arguments means the default profile and the help action.
		if (_args.length == 0) {
			profile = "default";
			action = "help";
			args = new String[] { "no-args" };
			return;
		} else {
			if (_args.length == 1) {
				if (isExistingProfile(_args[0])) {
					profile = _args[0];
					action = "help";
					args = new String[] { "no-args" };
					return;
				} else {
					profile = "default";
					action = _args[0];
					args = new String[0];
					return;
				}
			} else {
				// "auto-discovery" as the second argument makes the first a profile even without a
				// file, so {"p","auto-discovery","x"} gives profile p and args {"x"}.
				if (isExistingProfile(_args[0]) || _args[1].equals("auto-discovery")) {
					profile = _args[0];
					action = _args[1];
					args = copyFrom(_args, 2);
					return;
				} else {
					profile = "default";
					action = _args[0];
					args = copyFrom(_args, 1);
					return;
				}
			}
		}
	}
	
	private String action, profile;
	private String[] args;

	/**
	 * Copies from off to the end; off must not exceed arr.length.
	 */
	private static String[] copyFrom(String[] arr, int off) {
		String[] data = new String[arr.length-off];
		System.arraycopy(arr, off, data, 0, arr.length-off);
		return data;
	}
	
	private static boolean isExistingProfile(String name) {
		if (name.startsWith("///TEST")) return true;
		File file = new File(name+".properties");
		if (file.exists()) return true;
		return false;
	}
}
