package com.liferay.tools.patching.patchset;

import com.liferay.tools.patching.command.ServerConfig;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.plugin.PatchUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ServerStatus {

	
	/**
	 * True only when the server.status.script property is set and not blank.
	 */
	public static boolean hasStatusScript() {

		final String scriptPath = PatchingConfig.getProperty("server.status.script");
		if (PatchUtil.isBlank(scriptPath)) {
			return false;
		}
		return true;
	}

	/**
	 * Executes the server status script from the configuration. When the
	 * exit value of the script is 0, the method returns true; otherwise the
	 * script output is logged and false is returned.<BR>
	 * If the script itself fails (it can be non executable, not found,
	 * whatever) the method returns false.
	 * 
	 * @return True if the script exited with 0, which means the server is
	 * down, false otherwise, or in case of any problems.
	 */
	public static boolean isServerDown() {
		try {
		
			String scriptPath = PatchingConfig.getProperty("server.status.script");

			// The command is split on whitespace, so the property can hold a script path followed
			// by its arguments. Its output, with its errors, is read to the end before the wait, so
			// the script never blocks on a full pipe.
			Process scriptProcess = new ProcessBuilder(
				scriptPath.trim().split("\\s+")).redirectErrorStream(true).start();
			scriptProcess.getOutputStream().close();
			List<String> lines = new ArrayList<String>();
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(scriptProcess.getInputStream()))) {

				String line = "";
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			}
			scriptProcess.waitFor();
			// Exit code 0 is reported as true. Any other code logs the script output and returns
			// false.
			if (scriptProcess.exitValue() != 0) {
				log.info("The server is running, script output:");

				for (String line : lines) {
					log.info(line);
				}

				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			log.error("Problem with running the script: " + ex.getMessage());
			log.debug(ex);
			return false;
		}
	}

	private static Logger log = Logger.getLogger(ServerConfig.class);

}
