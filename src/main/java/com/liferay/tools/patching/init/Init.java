/*
 * Does one-time startup setup: configures Log4j from an XML resource on the class path, then sets
 * java.library.path.
 */
package com.liferay.tools.patching.init;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Init {

    public static synchronized void init() {
        // Because the method is synchronized and checks this flag first, repeat or concurrent
        // calls return early and configuration runs at most once per loaded class.
        if (_initialized) {
            return;
        }
        
        ClassLoader classLoader = Init.class.getClassLoader();
        
        URL url = classLoader.getResource("META-INF/patching-tool-log4j.xml");

        DOMConfigurator.configure(url);

        _log = Logger.getLogger(Init.class);

        if (_log.isDebugEnabled()) {
            _log.debug("Log4j has been initialized");
        }

        System.setProperty("java.library.path", "lib/sigar");

        // The flag is set last, so if configuration throws, it stays false and a later call tries
        // again.
        _initialized = true;
    }

    private static boolean _initialized = false;

    private static Logger _log;

}
