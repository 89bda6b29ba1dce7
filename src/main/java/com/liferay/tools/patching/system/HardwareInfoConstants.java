/*
 * Keys for the hardware metadata map. AbstractHardwareInfo fills the host-name, CPU and root
 * file-system keys.
 */
package com.liferay.tools.patching.system;

public class HardwareInfoConstants {

	public static final String CPU_TOTAL_CORES = "cpu.total.cores";

	public static final String FS_ROOT = "fs.root";

	public static final String FS_ROOT_TOTAL_SPACE = "fs.root.total.space";

	public static final String FS_ROOT_USABLE_SPACE = "fs.root.usable.space";

	public static final String HOSTNAME = "hostname";

	/**
	 * Memory and swap keys are filled only by SigarHardwareInfo.
	 */
	public static final String PHYSICAL_MEMORY_FREE = "physical.memory.free";

	public static final String PHYSICAL_MEMORY_TOTAL = "physical.memory.total";

	public static final String SWAP_FREE = "swap.free";

	public static final String SWAP_TOTAL = "swap.total";

}
