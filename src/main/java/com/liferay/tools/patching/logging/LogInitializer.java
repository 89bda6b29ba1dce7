/*
 * Configures log4j once from an XML resource on the class path, then initializes an internal
 * modules class by reflection when one can be loaded. The method is synchronized and guarded by a
 * flag, so later calls return immediately.
 */
package com.liferay.tools.patching.logging;

import java.lang.reflect.Method;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class LogInitializer {

	public synchronized static void init() {
		if (_initialized) {
			return;
		}

		ClassLoader classLoader = LogInitializer.class.getClassLoader();

		URL url = classLoader.getResource("META-INF/patching-tool-log4j.xml");

		DOMConfigurator.configure(url);

		_log = Logger.getLogger(LogInitializer.class);

		if (_log.isDebugEnabled()) {
			_log.debug("Log4j has been initialized.");
		}

		// internal modules are optional and initialized only when present

		try {
			// Any exception in this block, including ClassNotFoundException, is ignored, and
			// _initialized is still set afterwards.
			Class<?> c =
				Class.forName("com.liferay.tools.patching.internal.Modules");

			Method method = c.getMethod("init");

			Object instance = c.newInstance();

			method.invoke(instance);

			_log.debug("Internal modules had been initialized.");
		} catch (Exception e) {
		}

		_initialized = true;
	}

	private static Logger _log;

	private static boolean _initialized;

}
