/*
 * A concrete hardware info that uses the inherited defaults unchanged.
 */
package com.liferay.tools.patching.system;

public class DefaultHardwareInfo extends AbstractHardwareInfo {
}
