/*
 * Contract shared by the tool's actions: execute receives the profile name and the remaining
 * arguments and returns a process-style exit code.
 */
package com.liferay.tools.patching.command;

public interface Command {
	public int execute(String profileName, String[] args);

}
