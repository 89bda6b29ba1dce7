package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.FileUtil;

import org.apache.log4j.Logger;

public class HelpAction implements PatchingAction {

	@Override
	public int run(Command command) {

		String[] arguments = command.getParameters();

		// With no arguments, or the "no-args" marker Command sets, the general help is shown,
		// otherwise the help file for the first argument only.
		if ((arguments == null) || (arguments.length <= 0) ||
			arguments[0].equals("no-args")) {
			FileUtil.printFile("content/help.txt");
		}
		else {

			String action = arguments[0];

			try {
				FileUtil.printFile("content/help-" + action + ".txt");
			}
			catch (NullPointerException ex) {
				_log.info(
					"Help is not available for command \"" + action + "\".");
			}
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(HelpAction.class);
}
