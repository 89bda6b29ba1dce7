package com.liferay.tools.patching.validation;

import com.liferay.tools.patching.PluginUtils;
import com.liferay.tools.patching.config.ConfigReader;
import com.liferay.tools.patching.manager.PatchManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ServerStatus utilities
 */
public final class ServerStatus {
  
  /**
   * Logs under the PatchManager logger, so its output follows that logger's settings.
   */
  private static Logger log = Logger.getLogger(PatchManager.class);
  
  /**
   * Checks if a server.status.script value is configured
   */
  public static boolean hasStatusScript() {
    String statusScript = ConfigReader.getProperty("server.status.script");
    if (PluginUtils.isBlank(statusScript)) {
      return false;
    }
    return true;
  }

  /**
   * Runs the server.status.script; returns true if it exits with 0, which means the server is down
   */
  public static boolean isServerDown() {
    try {
      String statusScript = ConfigReader.getProperty("server.status.script");
      // The configured value is split on whitespace. The output, with the errors, is read to the
      // end before waitFor, so a script that writes more than the pipe buffer does not block.
      Process proc = new ProcessBuilder(statusScript.trim().split("\\s+"))
          .redirectErrorStream(true).start();
      proc.getOutputStream().close();
      List<String> lines = new ArrayList<String>();
      try (BufferedReader input = new BufferedReader(new InputStreamReader(proc
          .getInputStream()))) {
        String s;
        while ((s = input.readLine()) != null) {
          lines.add(s);
        }
      }
      proc.waitFor();
      if (proc.exitValue() == 0) {
        return true;
      }
      log.info("The server is running, script output:");
      for (String s : lines) {
        log.info(s);
      }
    } catch (Exception e) {
      log.error("Problem with running the script: " + e.getMessage());
      log.debug(e);
    }
    // A failure to run the script is reported as not running.
    return false;
  }
}
