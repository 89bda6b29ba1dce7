/*
 * Checks the auto-discovery action end to end. Each test builds a portal home with portal.sh, puts
 * a tool folder inside it and runs the launcher in a separate process. It then asserts on the exit
 * code, the merged output and the properties file written next to the launcher. Paths in the
 * expected properties are relative to the tool folder, so ../ is the home. The cases are success,
 * a missing directory, an existing file, a missing or duplicated portal-kernel.jar, discovery
 * started by a first command, and a named profile that writes its own file.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherRunner.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoDiscoveryTest {

	/**
	 * Runs on a fresh temporary folder before each test, so no test starts with a
	 * default.properties.
	 */
	@Before
	public void setUp() throws Exception {
		_home = PatcherRunner.newPortal(temporaryFolder.getRoot().toPath().resolve("home"));
		_toolFolder = PatcherRunner.newToolFolder(_home);
	}

	@Test
	public void testAutoDiscoveryWritesThePaths() throws Exception {
		// The glowroot plugin jar is created so that glowroot.path is among the expected
		// discovered paths.
		Path glowroot = _home.resolve("glowroot/plugins");

		Files.createDirectories(glowroot);
		Files.createFile(glowroot.resolve("com.liferay.glowroot.plugin.freemarker.jar"));

		// With no directory argument, discovery runs from the home, as the relative paths in the
		// expected text show.
		Result result = PatcherRunner.run(_toolFolder, "auto-discovery");

		assertEquals(result.output, 0, result.exitCode);
		// The keys come out in alphabetical order, one per line, each ending in a newline.
		assertEquals(
			"global.lib.path=../tomcat/lib/ext/\nglowroot.path=../glowroot/\n" +
				"liferay.home=../\ntools.path=../tools/\n" +
					"war.path=../tomcat/webapps/ROOT/\n",
			_read("default.properties"));
	}

	@Test
	public void testDirectoryMissing() throws Exception {
		// A directory that does not exist ends with exit code 2 before any properties file is
		// written.
		Result result = PatcherRunner.run(_toolFolder, "auto-discovery", "../nosuch");

		assertEquals(result.output, 2, result.exitCode);
		assertTrue(result.output, result.output.contains("The selected directory does not exist"));
		assertFalse(Files.exists(_toolFolder.resolve("default.properties")));
	}

	@Test
	public void testFileExists() throws Exception {
		// An existing file is left unchanged; the discovered values are printed instead and the
		// exit code is 7.
		Files.writeString(_toolFolder.resolve("default.properties"), "war.path=x\n");

		Result result = PatcherRunner.run(_toolFolder, "auto-discovery", "..");

		assertEquals(result.output, 7, result.exitCode);
		assertTrue(result.output, result.output.contains("Configuration file already exists"));
		assertTrue(result.output, result.output.contains("war.path=../tomcat/webapps/ROOT/"));
		assertEquals("war.path=x\n", _read("default.properties"));
	}

	@Test
	public void testFileMissingOrFoundTwice() throws Exception {
		// Starting discovery at the tomcat folder fails with exit code 4 and the could-not-find
		// message.
		Result result = PatcherRunner.run(_toolFolder, "auto-discovery", "../tomcat");

		assertEquals(result.output, 4, result.exitCode);
		assertTrue(result.output, result.output.contains("Could not find Liferay DXP file"));

		// A second portal-kernel.jar under tomcat/lib makes discovery from the home ambiguous,
		// which also gives exit code 4 and writes nothing.
		Path copy = _home.resolve("tomcat/lib/portal-kernel.jar");

		Files.copy(_home.resolve("tomcat/lib/ext/portal-kernel.jar"), copy);

		result = PatcherRunner.run(_toolFolder, "auto-discovery");

		assertEquals(result.output, 4, result.exitCode);
		assertTrue(
			result.output, result.output.contains("Found multiple copies of portal-kernel.jar"));
		assertFalse(Files.exists(_toolFolder.resolve("default.properties")));
	}

	@Test
	public void testFirstCommandAutoDiscovers() throws Exception {
		// help works without a configuration, so it must not trigger discovery.
		PatcherRunner.run(_toolFolder, "help");

		assertFalse(Files.exists(_toolFolder.resolve("default.properties")));

		// info needs a configuration, so with none it first runs discovery in the parent folder
		// and then reports the version it found.
		Result result = PatcherRunner.run(_toolFolder, "info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("Running auto-discovery in the parent folder"));
		assertTrue(result.output, result.output.contains("DXP version: 2024.Q1 LTS"));
		assertTrue(_read("default.properties").contains("war.path=../tomcat/webapps/ROOT/"));
	}

	@Test
	public void testProfile() throws Exception {
		// The leading argument second is a profile name, so discovery writes second.properties and
		// not default.properties.
		Result result = PatcherRunner.run(_toolFolder, "second", "auto-discovery", "..");

		assertEquals(result.output, 0, result.exitCode);
		assertFalse(Files.exists(_toolFolder.resolve("default.properties")));

		result = PatcherRunner.run(_toolFolder, "second", "info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("DXP version: 2024.Q1 LTS"));

		// APPEND without CREATE fails on a missing file, so this step also proves
		// second.properties was written. The patches folder it names does not exist, so info then
		// exits with 1 and reports the configuration problem.
		Files.writeString(
			_toolFolder.resolve("second.properties"), "patches.folder=nosuch\n",
			StandardOpenOption.APPEND);

		result = PatcherRunner.run(_toolFolder, "second", "info");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(
			result.output,
			result.output.contains(
				"Problem with the configuration: Could not find the patches folder"));
	}

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Reads a file from the tool folder, where the launcher keeps its properties.
	 */
	private String _read(String fileName) throws Exception {
		return Files.readString(_toolFolder.resolve(fileName));
	}

	/**
	 * The portal home and the tool folder inside it, built again before each test.
	 */
	private Path _home;
	private Path _toolFolder;

}
