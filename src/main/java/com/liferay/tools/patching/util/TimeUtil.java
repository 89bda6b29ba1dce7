package com.liferay.tools.patching.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class TimeUtil {

	/**
	 * The UTC time to the second, e.g. "2024-03-05T14:05:09Z"; the history file is read back by
	 * cutting at the "Z " that follows it.
	 */
	public static String getCurrentTimeAsISO() {
		Instant now = Instant.now();

		return now.truncatedTo(ChronoUnit.SECONDS).toString();
	}

}
