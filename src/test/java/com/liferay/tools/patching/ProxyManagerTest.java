/*
 * Checks, inside this JVM, that ProxyManager.getInstance installs a default Authenticator built
 * from the proxy.http settings of the loaded configuration. The Authenticator answers proxy
 * requests only, never server ones. tearDown clears the Authenticator and the proxy system
 * properties, since these are JVM-wide and would leak into other tests.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.liferay.tools.patching.configuration.Configuration;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * The proxy credentials of the profile, which download sets up, go to the proxy alone.
 */
public class ProxyManagerTest {

	@After
	public void tearDown() {
		Authenticator.setDefault(null);
		System.clearProperty(ProxyManager.HTTP_PROXY_HOST);
		System.clearProperty(ProxyManager.HTTP_PROXY_PORT);
	}

	@Test
	public void testCredentialsOnlyForTheProxy() throws Exception {
		// The profile has no file, so the settings are set in memory after loading.
		Configuration.load("no-such-profile");
		Configuration.setProperty("proxy.http.host", "127.0.0.1");
		Configuration.setProperty("proxy.http.user", "proxy-user");
		Configuration.setProperty("proxy.http.password", "secret");

		ProxyManager.getInstance();

		assertEquals("proxy-user", _request(RequestorType.PROXY).getUserName());
		// A server request gets null, so the proxy credentials never go to the target host.
		assertNull(_request(RequestorType.SERVER));
	}

	private PasswordAuthentication _request(RequestorType requestorType) throws Exception {
		return Authenticator.requestPasswordAuthentication(
			"127.0.0.1", null, 8080, "http", "realm", "basic",
			new URL("http://127.0.0.1:8080/"), requestorType);
	}

}
