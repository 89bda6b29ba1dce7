package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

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
	 * Runs the configured script and waits for it; exit code 0 means the server is down. Any other
	 * code, or any failure running the script, returns false and logs the output or error.
	 */
	public static boolean isServerDown() {
		try {
			String command = Configuration.getProperty(
				"server.status.script");

			Runtime runtime = Runtime.getRuntime();

			Process process = runtime.exec(command);

			// Waiting before reading the output means a script that writes a lot of output can
			// block while the output is still unread.
			process.waitFor();

			int exitValue = process.exitValue();

			String line;

			if (exitValue == 0) {
				return true;
			}
			else {
				_log.info("The server is running, script output:");

				try (InputStreamReader inputStream = new InputStreamReader(
						process.getInputStream(), "UTF-8")) {

					try (BufferedReader buff = new BufferedReader(
							inputStream)) {

						while ((line = buff.readLine()) != null) {
							_log.info(line);
						}
					}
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
