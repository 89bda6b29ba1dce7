/*
 * Formats byte counts for display and picks which HardwareInfo implementation supplies system
 * data, using DefaultHardwareInfo when Sigar is disabled in Configuration or when running on
 * Windows under JDK 11, and SigarHardwareInfo otherwise.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.system.DefaultHardwareInfo;
import com.liferay.tools.patching.system.HardwareInfo;
import com.liferay.tools.patching.system.SigarHardwareInfo;

import java.util.Locale;

public class HardwareInfoUtil {

    public static String formatBytesToHumanReadableForm(long value) {
        String[] sizeNames = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
        double size = value;

        for(String sizeName: sizeNames) {
            // Divides by 1024 for each unit and stops at EB, so huge values stay in exabytes; for
            // example, 1536 becomes 1.5 at KB and prints "1.5 KB (1536 bytes)".
            if (size < 1024 || sizeName.equals("EB")) {
                return String.format(Locale.US,"%.1f %s (%d bytes)", size, sizeName, value);
            }

            size = size / 1024;
        }

        return null;
    }

    public static HardwareInfo getHardwareInfo() {
        if (Configuration.isSigarDisabled() || (OSUtil.isWindows() && SysUtil.isJDK11())) {
            return new DefaultHardwareInfo();
        } else {
            return new SigarHardwareInfo();
        }
    }

}
