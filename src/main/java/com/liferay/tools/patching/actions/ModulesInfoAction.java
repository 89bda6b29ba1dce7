/*
 * Lists the name and version of every bundle whose manifest attributes the product reports, then
 * their count. run only delegates to modulesInfo, which requires configuration first.
 */
package com.liferay.tools.patching.actions;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;
import aQute.bnd.version.Version;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.util.ProductUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

public class ModulesInfoAction implements PatchingAction {
	public int modulesInfo(Command command) {
		Configuration.failIfNotConfigured();

		_log.info("Loading modules framework information...");
		_log.info("Fetching bundle information...");
		_log.info("");

		Map<String, Attributes> attributesMap =
			ProductUtil.getModuleAttributes();

		_printModulesInfo(attributesMap);

		return 0;
	}

	@Override
	public int run(Command command) {
		return modulesInfo(command);
	}

	private void _printModulesInfo(Map<String, Attributes> attributesMap) {
		_log.info("Module versions:");

		for (Map.Entry<String, Attributes> entry : attributesMap.entrySet()) {
			Attributes attributes = entry.getValue();

			String symbolicName =
				attributes.getValue("Bundle-SymbolicName");

			// Bundle-SymbolicName may carry directives, so the header is parsed and its first
			// clause taken as the name, e.g. "com.liferay.foo;singleton:=true" gives
			// "com.liferay.foo".
			Parameters parameters =
				OSGiHeader.parseHeader(symbolicName);

			Iterator<String> iterator = parameters.keySet().iterator();

			String bundleName = iterator.next();

			String version = attributes.getValue("Bundle-Version");

			// Going through bnd's Version prints the normalized form, e.g. "1.0" as "1.0.0".
			Version versionObj =
				Version.parseVersion(version);

			// Each line looks like "  com.liferay.foo:1.0.0"; 5 matches the five appends.
			StringBundler info = new StringBundler(5);

			info.append(" ");
			info.append(" ");
			info.append(bundleName);
			info.append(":");
			info.append(versionObj);

			_log.info(info.toString());
		}

		_log.info("");
		_log.info(
			"  * Number of processed bundles: " + attributesMap.size());
		_log.info("");

	}

	private static Logger _log = Logger.getLogger(ModulesInfoAction.class);
}
