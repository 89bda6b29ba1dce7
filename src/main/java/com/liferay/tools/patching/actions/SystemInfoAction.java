/*
 * Logs a short system summary: run gets a HardwareInfo and _printHardwareInfo reads eight fixed
 * keys from its metadata map, logging one line each. Missing values are shown through nullToNA
 * instead of failing, and run returns 0 unless an exception propagates.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.system.HardwareInfo;
import com.liferay.tools.patching.util.HardwareInfoUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class SystemInfoAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		HardwareInfo hardwareInfo = HardwareInfoUtil.getHardwareInfo();

		_printHardwareInfo(hardwareInfo);

		return 0;
	}

	/**
	 * The keys must match those that HardwareInfo puts in its map; a missing or misspelled key
	 * gives null and prints as the nullToNA placeholder.
	 */
	private void _printHardwareInfo(HardwareInfo hardwareInfo) {
		Map<String, String> hardwareMetadata =
			hardwareInfo.getHardwareMetadata();

		String cpuTotalCores = hardwareMetadata.get("cpu.total.cores");
		String filesystemRootPath = hardwareMetadata.get("fs.root");
		String filesystemRootTotalSpace = hardwareMetadata.get(
			"fs.root.total.space");
		String filesystemRootUsableSpace = hardwareMetadata.get(
			"fs.root.usable.space");
		String physicalMemoryFreeSize = hardwareMetadata.get(
			"physical.memory.free");
		String physicalMemoryTotalSize = hardwareMetadata.get(
			"physical.memory.total");
		String swapFreeSize = hardwareMetadata.get("swap.free");
		String swapTotalSize = hardwareMetadata.get("swap.total");

		_log.info("System information:");
		_log.info("  * number of cores: " + StringUtil.nullToNA(cpuTotalCores));
		_log.info("  * filesystem root: " + StringUtil.nullToNA(filesystemRootPath));
		_log.info(
			"  * filesystem root total space: " +
				StringUtil.nullToNA(filesystemRootTotalSpace));
		_log.info(
			"  * filesystem root usable space: " +
				StringUtil.nullToNA(filesystemRootUsableSpace));
		_log.info(
			"  * free physical memory: " +
				StringUtil.nullToNA(physicalMemoryFreeSize));
		_log.info(
			"  * total physical memory: " +
				StringUtil.nullToNA(physicalMemoryTotalSize));
		_log.info("  * free swap size: " + StringUtil.nullToNA(swapFreeSize));
		_log.info("  * total swap size: " + StringUtil.nullToNA(swapTotalSize));
	}

	/**
	 * Messages go to the HelpAction logger category, so that category's log settings apply here.
	 */
	private static Logger _log = Logger.getLogger(HelpAction.class);

}
