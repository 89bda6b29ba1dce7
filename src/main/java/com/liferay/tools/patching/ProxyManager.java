/*
 * Copies proxy settings from the loaded configuration into the JVM-wide system properties that
 * java.net uses for HTTP, HTTPS and SOCKS. When a proxy user is configured, it also installs a
 * default Authenticator. The settings are applied once, when getInstance first creates the
 * singleton, so Configuration must be loaded before that first call. The static checks treat a
 * property as present whenever Configuration returns a non-null value for it.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.configuration.Configuration;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyManager {

	public static final String HTTP_DEFAULT_PORT = "80";

	public static final String HTTP_PROTOCOL = "http";

	public static final String HTTP_PROXY_HOST = "http.proxyHost";

	public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

	public static final String HTTP_PROXY_PORT = "http.proxyPort";

	public static final String HTTP_PROXY_USER = "http.proxyUser";

	public static final String HTTPS_DEFAULT_PORT = "443";

	public static final String HTTPS_PROTOCOL = "https";

	public static final String HTTPS_PROXY_HOST = "https.proxyHost";

	public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";

	public static final String HTTPS_PROXY_PORT = "https.proxyPort";

	public static final String HTTPS_PROXY_USER = "https.proxyUser";

	public static final String SOCKS_DEFAULT_PORT = "1080";

	public static final String SOCKS_PROXY_HOST = "socksProxyHost";

	public static final String SOCKS_PROXY_PASSWORD = "java.net.socks.password";

	public static final String SOCKS_PROXY_PORT = "socksProxyPort";

	public static final String SOCKS_PROXY_USER = "java.net.socks.username";

	/**
	 * The method is synchronized so that concurrent first calls create a single instance and apply
	 * the proxy settings only once.
	 */
	public static synchronized ProxyManager getInstance() {
		if (_proxyManager == null) {
			_proxyManager = new ProxyManager();
		}

		return _proxyManager;
	}

	/**
	 * Returns "http" only when an HTTP proxy is configured without an HTTPS or SOCKS proxy;
	 * otherwise it returns "https", including when no proxy is set.
	 */
	public static String getProtocol() {
		if (isHTTPsProxySpecified() || isSOCKSProxySpecified()) {
			return "https";
		}
		else if (isHTTPProxySpecified()) {
			return "http";
		}
		else {
			return "https";
		}
	}

	/**
	 * Any non-null user value turns on authentication for that proxy type, whether or not a
	 * password is configured.
	 */
	public static boolean isHTTPAuthenticationNeeded() {
		String proxyUser = Configuration.getProperty("proxy.http.user");

		if (proxyUser == null) {
			return false;
		}

		return true;
	}

	public static boolean isHTTPProxySpecified() {
		String proxyHost = Configuration.getProperty("proxy.http.host");

		if (proxyHost == null) {
			return false;
		}

		return true;
	}

	public static boolean isHTTPsAuthenticationNeeded() {
		String proxyUser = Configuration.getProperty("proxy.https.user");

		if (proxyUser == null) {
			return false;
		}

		return true;
	}

	public static boolean isHTTPsProxySpecified() {
		String proxyHost = Configuration.getProperty("proxy.https.host");

		if (proxyHost == null) {
			return false;
		}

		return true;
	}

	public static boolean isSOCKSAuthenticationNeeded() {
		String proxyUser = Configuration.getProperty("proxy.socks.user");

		if (proxyUser == null) {
			return false;
		}

		return true;
	}

	public static boolean isSOCKSProxySpecified() {

		String proxyHost = Configuration.getProperty("proxy.socks.host");

		if (proxyHost == null) {
			return false;
		}

		return true;
	}

	/**
	 * Each section runs independently, and Authenticator.setDefault replaces the process-wide
	 * authenticator. When several proxies need credentials, the last one applied wins, in the
	 * order HTTP, HTTPS, SOCKS.
	 */
	protected void initProxy() {
		String user;

		String password;

		if (isHTTPProxySpecified()) {
			// The host is non-null here because isHTTPProxySpecified just checked it; a missing
			// port falls back to HTTP_DEFAULT_PORT.
			System.setProperty(
				HTTP_PROXY_HOST,
				Configuration.getProperty("proxy.http.host"));

			System.setProperty(
				HTTP_PROXY_PORT,
				Configuration.getProperty(
					"proxy.http.port", HTTP_DEFAULT_PORT));

			if (isHTTPAuthenticationNeeded()) {
				user = Configuration.getProperty("proxy.http.user");

				password = Configuration.getProperty("proxy.http.password");

				Authenticator.setDefault(
					new ProxyAuthenticator(user, password));
			}
		}

		if (isHTTPsProxySpecified()) {
			System.setProperty(
				HTTPS_PROXY_HOST,
				Configuration.getProperty("proxy.https.host"));

			System.setProperty(
				HTTPS_PROXY_PORT,
				Configuration.getProperty(
					"proxy.https.port", HTTPS_DEFAULT_PORT));

			if (isHTTPsAuthenticationNeeded()) {
				user = Configuration.getProperty("proxy.https.user");

				password = Configuration.getProperty("proxy.https.password");

				Authenticator.setDefault(
					new ProxyAuthenticator(user, password));
			}
		}

		if (isSOCKSProxySpecified()) {
			System.setProperty(
				SOCKS_PROXY_HOST,
				Configuration.getProperty("proxy.socks.host"));

			System.setProperty(
				SOCKS_PROXY_PORT,
				Configuration.getProperty("proxy.socks.port", SOCKS_DEFAULT_PORT));

			if (isSOCKSAuthenticationNeeded()) {
				user = Configuration.getProperty("proxy.socks.user");

				password = Configuration.getProperty("proxy.socks.password");

				// user is non-null after isSOCKSAuthenticationNeeded. The password is re-read with
				// an empty default because System.setProperty throws NullPointerException on a
				// null value.
				System.setProperty(
					SOCKS_PROXY_USER,
					user);

				System.setProperty(
					SOCKS_PROXY_PASSWORD,
					Configuration.getProperty(
						"proxy.socks.password", ""));

				Authenticator.setDefault(
					new ProxyAuthenticator(user, password));

			}
		}
	}

	/**
	 * The constructor is private so that instances come only from getInstance.
	 */
	private ProxyManager() {
		initProxy();
	}

	private static ProxyManager _proxyManager = null;

	/**
	 * Returns the same fixed credentials for every proxy authentication request, and none to a
	 * server.
	 */
	public class ProxyAuthenticator extends Authenticator {

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if (getRequestorType() != RequestorType.PROXY) {
				return null;
			}

			return passwordAuthentication;
		}

		/**
		 * A null password becomes an empty char array instead of being passed on.
		 */
		ProxyAuthenticator(String user, String password) {
			passwordAuthentication = new PasswordAuthentication(
				user, password == null ? new char[0] : password.toCharArray());
		}

		private PasswordAuthentication passwordAuthentication;

	}

}
