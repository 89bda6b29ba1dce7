/*
 * Builds a string map of hardware facts keyed by HardwareInfoConstants: host name, CPU count and
 * the first file-system root's size. The host name comes from system properties, with the local
 * network address as a fallback. Subclasses may add to or override the map.
 */
package com.liferay.tools.patching.system;

import com.liferay.tools.patching.util.HardwareInfoUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHardwareInfo implements HardwareInfo {

	@Override
	public int getCPUCount() {
		Runtime runtime = Runtime.getRuntime();

		return runtime.availableProcessors();
	}

	@Override
	public Map<String, String> getHardwareMetadata() {
		Map<String, String> hardwareMetadata = new HashMap<String, String>();

		hardwareMetadata.put(HardwareInfoConstants.HOSTNAME, getHostName());

		// Only the first root is reported. If no roots exist, the map holds just the host name,
		// with no CPU count either.
		File[] roots = File.listRoots();

		if (roots.length > 0) {
			hardwareMetadata.put(
				HardwareInfoConstants.CPU_TOTAL_CORES,
				String.valueOf(getCPUCount()));

			hardwareMetadata.put(
				HardwareInfoConstants.FS_ROOT, roots[0].getAbsolutePath());
			hardwareMetadata.put(
				HardwareInfoConstants.FS_ROOT_TOTAL_SPACE, HardwareInfoUtil.
					formatBytesToHumanReadableForm(roots[0].getTotalSpace()));
			hardwareMetadata.put(
				HardwareInfoConstants.FS_ROOT_USABLE_SPACE, HardwareInfoUtil.
					formatBytesToHumanReadableForm(roots[0].getUsableSpace()));
		}

		return hardwareMetadata;
	}

	@Override
	public String getHostName() {
		// The env.* system properties are tried in order. If all are unset and the local host
		// lookup fails, the result is null.
		String computerName = System.getProperty("env.COMPUTERNAME");

		if (StringUtil.isNull(computerName)) {
			computerName = System.getProperty("env.HOST");
		}

		if (StringUtil.isNull(computerName)) {
			computerName = System.getProperty("env.HOSTNAME");
		}

		if (StringUtil.isNull(computerName)) {
			try {
				InetAddress inetAddress = InetAddress.getLocalHost();

				computerName = inetAddress.getHostName();
			}
			catch (UnknownHostException uhe) {
			}
		}

		return computerName;
	}

}
