/*
 * Exercises the download action, and the download step of install, against an HTTP server that
 * runs as a separate java process from stubs/HotfixServer.java. Setup builds a portal and a tool
 * folder and serves one hotfix zip under dxp/hotfix/2024.q1-lts/. It then starts the server, reads
 * its port from the first output line, runs auto-discovery and appends the proxy settings to
 * default.properties. tearDown stops the server after each test, so every test gets its own server
 * and its own port.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherRunner.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Downloads through the profile's HTTP proxy setting, which points at the stand-in hotfix server
 * on this machine.
 */
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		Path root = temporaryFolder.getRoot().toPath();

		Path home = PatcherRunner.newPortal(root.resolve("home"));

		_toolFolder = PatcherRunner.newToolFolder(home);

		// The zip sits where a download of hotfix-5 for 2024.q1-lts must find it; its bytes are
		// the expected download.
		_served = PatcherRunner.newHotfixZip(
			root.resolve(
				"served/dxp/hotfix/2024.q1-lts/liferay-dxp-2024.q1-lts-hotfix-5.zip"),
			5);

		// Port 0 lets the server pick a free port, and the merged error stream makes sure the
		// first line read is its Serving message.
		_server = new ProcessBuilder(
			"java", "stubs/HotfixServer.java", "0", root.resolve("served").toString()
		).redirectErrorStream(
			true
		).start();

		// Blocking on this first line also waits until the server is up, so the tool never runs
		// before the server can answer.
		String line = new BufferedReader(
			new InputStreamReader(_server.getInputStream())).readLine();

		assertTrue(line, line.startsWith("Serving "));

		// Discovery must succeed first, because the proxy lines are appended to the file it
		// creates.
		assertEquals(0, PatcherRunner.run(_toolFolder, "auto-discovery").exitCode);

		// The port is the text after the last colon of the Serving line, e.g. a line ending in
		// :41234 gives 41234.
		Files.writeString(
			_toolFolder.resolve("default.properties"),
			"proxy.http.host=127.0.0.1\nproxy.http.port=" +
				line.substring(line.lastIndexOf(':') + 1) + "\n",
			StandardOpenOption.APPEND);
	}

	@After
	public void tearDown() {
		_server.destroy();
	}

	@Test
	public void testDownload() throws Exception {
		Path zip = _toolFolder.resolve(
			"patches/liferay-dxp-2024.q1-lts-hotfix-5.zip");

		// Downloading twice checks that an existing zip ends up with the same bytes and the action
		// still succeeds.
		for (int i = 0; i < 2; i++) {
			Result result = PatcherRunner.run(_toolFolder, "download", "hotfix-5");

			assertEquals(result.output, 0, result.exitCode);
			assertTrue(result.output, result.output.contains("Download complete"));
			assertArrayEquals(Files.readAllBytes(_served), Files.readAllBytes(zip));
		}

		// With the zip gone, install downloads it first. The unsigned zip then fails to load, so
		// install exits with 1, keeps the downloaded file and does not go on to revert.
		Files.delete(zip);

		Result result = PatcherRunner.run(_toolFolder, "install", "hotfix-5");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("Downloading hotfix..."));
		assertTrue(result.output, result.output.contains("hotfix-5 could not be loaded"));
		assertFalse(result.output, result.output.contains("No patch is available"));
		assertTrue(Files.exists(zip));
	}

	@Test
	public void testHotfixNotOnTheServer() throws Exception {
		// A hotfix the server does not hold fails with exit code 1 and leaves no file in the
		// patches folder.
		Result result = PatcherRunner.run(_toolFolder, "download", "hotfix-9");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(
			result.output,
			result.output.contains("The specified hotfix does not exist on the servers"));
		assertFalse(
			Files.exists(
				_toolFolder.resolve("patches/liferay-dxp-2024.q1-lts-hotfix-9.zip")));

		// A bare number, no name and two names are each refused with exit code 1 before any
		// download starts.
		result = PatcherRunner.run(_toolFolder, "download", "5");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("\"hotfix-1234\" format"));

		result = PatcherRunner.run(_toolFolder, "download");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("Hotfix name is required"));
		assertFalse(result.output, result.output.contains("Download complete"));

		result = PatcherRunner.run(_toolFolder, "download", "hotfix-5", "hotfix-6");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("Inadequate argument(s)"));
		assertFalse(result.output, result.output.contains("Download complete"));
	}

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * The zip the server sends, compared byte for byte with the downloaded copy.
	 */
	private Path _served;
	private Process _server;
	private Path _toolFolder;

}
