/*
 * Implements the deprecated list-collisions command by logging a warning and returning the result
 * of DiffAction.diff run on a fixed "diff collisions files _base" command.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * This command is deprecated; use the {@code diff collisions files} command
 * instead.
 */
@Deprecated
public class ListCollisionsAction implements PatchingAction {

	@Override
	@SneakyThrows
	public int run(Command command) {
		Configuration.failIfNotConfigured();

		_log.warn(
			"The command \"list-collisions\" is deprecated." +
				"\n" +
				"Use \"diff collisions files _base\" instead.");

		String[] diffArgs ={
			"diff", "collisions", "files", "_base"
		};

		// The incoming command's arguments are not passed on; the delegated command is built only
		// from diffArgs.
		return DiffAction.diff( new Command( diffArgs));
	}

	private static Logger _log = Logger.getLogger(
		ListCollisionsAction.class);

}
