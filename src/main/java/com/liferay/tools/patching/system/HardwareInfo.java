/*
 * A contract for reporting CPU count, host name and hardware metadata.
 */
package com.liferay.tools.patching.system;

import java.util.Map;

public interface HardwareInfo {

	public int getCPUCount();

	public Map<String, String> getHardwareMetadata();

	public String getHostName();

}
