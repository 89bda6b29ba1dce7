/*
 * Writes a timestamped support text file holding the output of the info and modules-info actions
 * plus the patch history. run first requires a loaded profile, then adds a file appender and
 * raises the console filter to ERROR, so INFO output goes to the file instead of the screen. It
 * runs each sub-action through _execute under the caller's profile and stops at the first nonzero
 * result. _redirectConsoleLogger saves the console's minimum level in _defaultLogMinLevel and
 * _resetConsoleLogger restores it, so the redirect must happen first; every exit path, including a
 * thrown failure, runs the reset.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

public class SupportInfoAction implements PatchingAction {

	@Override
	public int run(Command command) {
		Configuration.failIfNotConfigured();

		// The pattern uses only hyphens, giving names shaped like
		// patching-tool-support-info-yyyy-MM-dd-HH-mm-ss.txt; two runs in the same second get the
		// same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		String timestamp = sdf.format(new Date());

		String logFileName = "patching-tool-support-info-" + timestamp + ".txt";

		// Logged before the redirect, so it passes the console filter as first configured and is
		// not written to the file.
		_log.info(
			"Running patching tool info, modules-info and writing the output " +
				"to " + logFileName + ".");

		// From here until _resetConsoleLogger, INFO messages go to the file and the console shows
		// only ERROR and above. An early return below resets them first.
		_redirectConsoleLogger(logFileName);

		// _execute reads this field, so it must be set before the first sub-action runs.
		_profile = command.getProfile();

		int result = _execute(InfoAction.class, "info");

		// Past this point the final reset would not be reached, so the logger is restored before
		// returning the sub-action's code.
		if (result != 0) {
			_resetConsoleLogger();

			return result;
		}

		result = _execute(ModulesInfoAction.class, "modules-info");

		if (result != 0) {
			_resetConsoleLogger();

			return result;
		}

		// Capacity 4 matches the four appends below.
		StringBundler sb = new StringBundler(4);

		sb.append("\r\n");
		sb.append("Patch history:");
		sb.append("\r\n");
		sb.append(
			PatchUtil.readPatchHistory(
				ProductUtil.getProduct(), _MAX_LINES));

		// Logged at INFO while the console shows only ERROR, so the history lands in the file
		// alone.
		_log.info(sb.toString());

		// The file appender is removed first, so the closing message goes to the console and not
		// to the file.
		_resetConsoleLogger();

		_log.info("The process is ready");

		return 0;
	}

	/**
	 * Builds the sub-command as profile followed by args, e.g. profile "default" and "info" give
	 * ["default", "info"]. Any failure, checked or not, resets the console and is rethrown
	 * unchanged to the caller.
	 */
	private int _execute(
		Class<? extends PatchingAction> actionClass, String... args) {
		try {
			_log.info("");
			_log.info("Executing " + String.join(" ", args)  + ": ");
			_log.info("");

			// Needs a public no-argument constructor; reflection failures are caught below along
			// with everything else.
			PatchingAction action = actionClass.newInstance();

			List<String> list = new ArrayList<>(Arrays.asList(args));

			list.add(0, _profile);

			Command command = new Command(list.toArray(new String[0]));

			return action.run(command);
		}
		catch (Throwable throwable) {
			// A nonzero return is not reset here; run resets it in that case.
			_resetConsoleLogger();

			// sneakyThrow never returns; the throw keyword only satisfies the compiler's return
			// check.
			throw sneakyThrow(throwable);
		}
	}

	private void _redirectConsoleLogger(String fileName) {
		try {
			// If the CONSOLE appender is absent or its filter is not a LevelRangeFilter, the
			// exception is caught below and only logged at debug, and the run goes on.
			Logger rootLogger = Logger.getRootLogger();

			Appender consoleAppender = rootLogger.getAppender("CONSOLE");

			LevelRangeFilter levelRangeFilter =
				(LevelRangeFilter)consoleAppender.getFilter();

			_defaultLogMinLevel = levelRangeFilter.getLevelMin();

			levelRangeFilter.setLevelMin(Level.ERROR);

			// The file gets the bare message and a line break, with no timestamp or level.
			PatternLayout patternLayout = new PatternLayout("%m%n");

			FileAppender fileAppender = new FileAppender();

			fileAppender.setName("INFO-FILE");
			fileAppender.setLayout(patternLayout);
			fileAppender.setFile(fileName);
			// INFO and above reach the file; DEBUG output from the sub-actions is left out.
			fileAppender.setThreshold(Level.INFO);

			// Opens the file, so it must follow setFile.
			fileAppender.activateOptions();

			rootLogger.addAppender(fileAppender);
		}
		catch (Exception e) {
			_log.debug("Error while changing log level", e);
		}
	}

	private void _resetConsoleLogger() {
		try {
			Logger rootLogger = Logger.getRootLogger();

			Appender consoleAppender = rootLogger.getAppender("CONSOLE");

			LevelRangeFilter levelRangeFilter =
				(LevelRangeFilter)consoleAppender.getFilter();

			// Restores the level saved by _redirectConsoleLogger.
			levelRangeFilter.setLevelMin(_defaultLogMinLevel);

			Appender fileAppender = rootLogger.getAppender("INFO-FILE");

			// Removed before it is closed so no later event reaches a closed appender.
			rootLogger.removeAppender(fileAppender);

			fileAppender.close();
		}
		catch (Exception e) {
			_log.debug("Error while changing log level", e);
		}
	}

	// Rethrows any throwable without declaring it

	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable throwable)
		throws T {

		// The cast is unchecked under erasure, so a checked exception leaves without being
		// declared or wrapped.
		throw (T)throwable;
	}

	/**
	 * Passed to PatchUtil.readPatchHistory along with the product.
	 */
	private static final int _MAX_LINES = 10;

	private static Logger _log = Logger.getLogger(SupportInfoAction.class);

	/**
	 * Written by _redirectConsoleLogger and read by _resetConsoleLogger.
	 */
	private Level _defaultLogMinLevel;
	private String _profile;

}
