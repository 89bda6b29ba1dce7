package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ServerStatusUtil {

	public static boolean isConfigured() {
		String script = Configuration.getProperty("server.status.script");

		if (StringUtil.isNull(script)) {
			return false;
		}

		return true;
	}

	/**
	 * Runs the configured script and reads its output, with its errors, to the end before it waits
	 * for it; exit code 0 means the server is down. Any other code, or any failure running the
	 * script, returns false and logs the output or error.
	 */
	public static boolean isServerDown() {
		try {
			String command = Configuration.getProperty(
				"server.status.script");

			Process process = new ProcessBuilder(
				command.trim().split("\\s+")).redirectErrorStream(true).start();

			List<String> lines = new ArrayList<>();

			String line;

			try (InputStreamReader inputStream = new InputStreamReader(
					process.getInputStream(), "UTF-8")) {

				try (BufferedReader buff = new BufferedReader(
						inputStream)) {

					while ((line = buff.readLine()) != null) {
						lines.add(line);
					}
				}
			}

			process.waitFor();

			int exitValue = process.exitValue();

			if (exitValue == 0) {
				return true;
			}
			else {
				_log.info("The server is running, script output:");

				for (String outputLine : lines) {
					_log.info(outputLine);
				}
			}
		}
		catch (Exception e) {
			_log.error(
				"Problem with running the script: " + e.getMessage());

			_log.debug(e);
		}

		return false;
	}

	private static Logger _log = Logger.getLogger(
		ServerStatusAction.class);

}
