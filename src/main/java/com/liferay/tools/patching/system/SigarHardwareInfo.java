/*
 * Extends the base hardware map with memory and swap sizes from Sigar. It also replaces the CPU
 * count with an OS-specific one: nproc on Linux, wmic on Windows, and Sigar's first CPU entry
 * elsewhere. A failure at any step is logged at debug level, and the map keeps whatever was
 * already put. The Sigar instance is created per call and closed in finally.
 */
package com.liferay.tools.patching.system;

import com.liferay.tools.patching.util.HardwareInfoUtil;
import com.liferay.tools.patching.util.OSUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;

public class SigarHardwareInfo extends AbstractHardwareInfo {

	@Override
	public Map<String, String> getHardwareMetadata() {
		Sigar sigar = new Sigar();

		Map<String, String> hardwareMetadata = super.getHardwareMetadata();

		try {
			// This runs first, so if the CPU count fails the base count stays and the memory and
			// swap keys are all absent.
			hardwareMetadata.put(
				HardwareInfoConstants.CPU_TOTAL_CORES,
				String.valueOf(_getCPUCount(sigar)));

			Mem mem = sigar.getMem();

			hardwareMetadata.put(
				HardwareInfoConstants.PHYSICAL_MEMORY_FREE, HardwareInfoUtil.
					formatBytesToHumanReadableForm(mem.getFree()));
			hardwareMetadata.put(
				HardwareInfoConstants.PHYSICAL_MEMORY_TOTAL, HardwareInfoUtil.
					formatBytesToHumanReadableForm(mem.getTotal()));

			Swap swap = sigar.getSwap();

			hardwareMetadata.put(
				HardwareInfoConstants.SWAP_FREE,
				HardwareInfoUtil.formatBytesToHumanReadableForm(
					swap.getFree()));
			hardwareMetadata.put(
				HardwareInfoConstants.SWAP_TOTAL,
				HardwareInfoUtil.formatBytesToHumanReadableForm(
					swap.getTotal()));
		}
		catch (Throwable t) {
			// Errors as well as exceptions end up here, so this method itself does not throw from
			// the try block.
			_log.debug("Unable to read hardware info: " + t.getMessage());
		}
		finally {
			sigar.close();
		}

		return hardwareMetadata;
	}

	private static int _getCPUCount(Sigar sigar)
		throws IOException, SigarException {

		// On Linux and Windows, Sigar is not used for the count. The child process is destroyed
		// once its output is read.
		if (OSUtil.isLinux()) {
			Runtime runtime = Runtime.getRuntime();

			Process process = runtime.exec("nproc");

			// The whole output of nproc, trimmed, must parse as an integer; otherwise the exception
			// is logged and the base count is kept.
			try (InputStream inputStream = process.getInputStream()) {
				return Integer.parseInt(StringUtil.read(inputStream).trim());
			}
			finally {
				process.destroy();
			}
		}

		if (OSUtil.isWindows()) {
			Runtime runtime = Runtime.getRuntime();

			Process process = runtime.exec(
				"wmic cpu get NumberOfLogicalProcessors");

			String result;

			// Trimmed first, so trailing newlines after the count do not leave an empty last line.
			try (InputStream inputStream = process.getInputStream()) {
				result = StringUtil.read(inputStream).trim();
			}
			finally {
				process.destroy();
			}

			// The count is on the last line, below the column header

			int idx = result.lastIndexOf("\n");

			// Example: output "NumberOfLogicalProcessors\r\n8" gives "\n8", which trims to 8.
			// Output with no newline makes substring(-1) throw, which the caller catches. With
			// several CPU rows only the last one is counted.
			return Integer.parseInt(result.substring(idx).trim());
		}

		CpuInfo[] cpuInfos = sigar.getCpuInfoList();

		// An empty list throws here; getHardwareMetadata catches it and keeps the base count.
		CpuInfo info = cpuInfos[0];

		return info.getTotalCores();
	}

	private static Logger _log = Logger.getLogger(SigarHardwareInfo.class);

}
