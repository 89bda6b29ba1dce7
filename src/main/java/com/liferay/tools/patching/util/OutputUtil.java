package com.liferay.tools.patching.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class provides utility methods for output to the console
 */
public class OutputUtil {

	/**
	 * Call to update the percentage loading progression
	 */
	public static void add() {
		// Does nothing unless initPercentage has run and ready has not yet ended the bar.
		if (!_set) {
			return;
		}

		_current++;

		// Extra calls past the total given to initPercentage count and print nothing.
		if (_current > _all) {
			_current = _all;
			return;
		}

		// Every third tick prints the next ten-percent mark instead of a dot. The mark stops at
		// 90%, and ready prints the rest up to 100%.
		if (((_current % (_mod * 3)) == 0) && _percentage < 10) {
			System.out.flush();
			System.out.print((_percentage * 10) + "%");
			_percentage++;
			_dotCounter = 0;
		} else if ((_current % _mod) == 0) {
			System.out.flush();
			System.out.print(".");
			_dotCounter++;
		}
	} // add

	/**
	 * Queue a disclaimer message to be printed by printDisclaimers
	 * @param  message Disclaimer message
	 */
	public static void addDisclaimer(String message) {
		_disclaimers.add(message);
	} // addDisclaimer

	/**
	 * Print a loading message and set a measure for the duration
	 * @param  loading Name of resource being loaded
	 * @param  all     Count of entities to include as being "all"
	 */
	public static void initPercentage(String loading, int all) {
		// Setup output message first
		System.out.print(loading);

		_all = all;
		_current = 0;
		_dotCounter = 0;
		// Items per tick, with about 30 ticks in all; all=100 gives 4, so a dot every 4 items and
		// a mark every 12. An all of zero or less gives 0, which is raised to 1 so the modulo
		// never divides by zero.
		_mod = (int) Math.round(Math.ceil(1.0 * all / 30.0));
		_percentage = 1;
		if (_mod == 0)
			_mod = 1;
		_set = true;
		// The bar opens at 1%, so the first mark printed by add is 10%.
		System.out.print("[1%");
	} // initPercentage

	public static boolean isConsoleEnabled(){
		return _consoleEnabled;
	}

	/**
	 * Log the queued disclaimers and clear them
	 */
	public static void printDisclaimers() {
		for (String disclaimer : _disclaimers) {
			_log.info(disclaimer);
		}
		_disclaimers.clear();
	} // printDisclaimers

	/**
	 * Print the file at the given path to the console output, if enabled
	 * @param  file Path of the file
	 * @throws IOException
	 */
	public static void printFile(String file) throws IOException {
		if(_consoleEnabled) {
			FileUtil.printFile(file);
		}
	} // printFile

	/**
	 * Call this to print empty line
	 */
	public static void println(){
		if(_consoleEnabled)
			System.out.println();
	} // println

	/**
	 * Tear down loading progression
	 */
	public static void ready() {
		// Ends the bar: prints every mark from the current one through 100%, then turns add off
		// again.
		_current = _all;
		_teardownPercentages(_percentage);
		System.out.println("]");
		_set = false;
	} // ready

	public static void setConsoleEnabled(boolean consoleEnabled) {
		_consoleEnabled = consoleEnabled;
	}
	/**
	 * Recursive teardown for loading progression, printing the remaining
	 * percentages up to 100%
	 * @param  percentage Current percentage
	 */
	private static void _teardownPercentages(int percentage) {
		if (percentage > 10) {
			return;
		}

		// Pads to two dots before each mark, matching the dot pattern add prints between marks.
		if (_dotCounter == 0) {
			System.out.print("..");
		} else if (_dotCounter == 1) {
			System.out.print(".");
		}
		System.out.flush();
		System.out.print((percentage * 10) + "%");
		_dotCounter = 0;
		percentage++;

		_teardownPercentages(percentage);
	} // _teardownPercentages

	private static Logger _log = Logger.getLogger(OutputUtil.class);

	private static int _all;

	private static boolean _consoleEnabled = true;
	private static volatile int _current;
	private static List<String> _disclaimers = new ArrayList<String>();
	private static volatile int _dotCounter;
	private static int _mod;
	private static volatile int _percentage;
	private static boolean _set;
} // OutputUtil
