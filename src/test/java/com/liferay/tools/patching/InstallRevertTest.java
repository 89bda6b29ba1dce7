/*
 * Covers install, revert and server-status through the launcher, against a portal that setUp has
 * auto-discovered. The server state comes from a shell script written into the home and named by
 * server.status.script in default.properties. Exit code 0 reads as down, and 1 and 3 read as
 * running. The revert tests build a patching_backup folder by hand. Originals go under a root
 * placeholder such as WAR_PATH or OSGI_BASE_PATH with .backup appended, and new_files.list.backup
 * lists the files to delete.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherRunner.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallRevertTest {

	@Before
	public void setUp() throws Exception {
		_home = PatcherRunner.newPortal(temporaryFolder.getRoot().toPath().resolve("home"));
		_toolFolder = PatcherRunner.newToolFolder(_home);
		_webInf = _home.resolve("tomcat/webapps/ROOT/WEB-INF");

		// Every test needs default.properties, since _setStatusScript appends to it.
		assertEquals(0, PatcherRunner.run(_toolFolder, "auto-discovery").exitCode);
	}

	@Test
	public void testChangesRefusedWhileTheServerRuns() throws Exception {
		// A running server blocks every changing command before anything is written, so no history
		// file appears.
		_setStatusScript("echo started; exit 1");

		for (String command : new String[] {"install", "revert", "download"}) {
			Result result = PatcherRunner.run(_toolFolder, command, "hotfix-1");

			assertEquals(result.output, 1, result.exitCode);
			assertTrue(
				result.output,
				result.output.contains("Server is running, please stop it before running"));
		}

		assertFalse(Files.exists(_webInf.resolve("patching-history.txt")));

		_setStatusScript("exit 0");

		// Once the script reports the server down, revert with nothing installed succeeds.
		Result result = PatcherRunner.run(_toolFolder, "revert");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("Server is down, process continues"));
	}

	@Test
	public void testInstallWithAnUnsignedHotfix() throws Exception {
		// The zip is laid out as a hotfix, but its hotfix.sign does not verify.
		PatcherRunner.newHotfixZip(_toolFolder.resolve("patches/hotfix-5.zip"), 5);

		String webXml = Files.readString(_webInf.resolve("web.xml"));

		// The unsigned zip is reported and skipped. With no patch left, install reverts instead,
		// exits with 0 and leaves web.xml unchanged.
		Result result = PatcherRunner.run(_toolFolder, "install");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("InvalidPatchSignatureException"));
		assertTrue(
			result.output,
			result.output.contains("No patch is available, DXP is being reverted"));
		assertEquals(webXml, Files.readString(_webInf.resolve("web.xml")));

		// A bare number is refused with exit code 1 and a hint about the hotfix-1234 pattern.
		result = PatcherRunner.run(_toolFolder, "install", "5");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("\"hotfix-1234\" pattern"));
	}

	@Test
	public void testRevert() throws Exception {
		// Sets up an installed state: the original web.xml moved into the backup as
		// web.xml.backup, a patched one in its place, and added.txt listed as a file the patch
		// created.
		Path backup = _webInf.resolve("patching_backup");

		Files.createDirectories(backup.resolve("WAR_PATH/WEB-INF"));
		Files.move(
			_webInf.resolve("web.xml"), backup.resolve("WAR_PATH/WEB-INF/web.xml.backup"));
		Files.writeString(_webInf.resolve("web.xml"), "patched");
		Files.writeString(_webInf.resolve("added.txt"), "added");
		Files.writeString(
			backup.resolve("new_files.list.backup"), "WAR_PATH/WEB-INF/added.txt\n");

		// Revert restores web.xml from the backup, deletes the listed new file and removes the
		// whole backup folder.
		Result result = PatcherRunner.run(_toolFolder, "revert");

		assertEquals(result.output, 0, result.exitCode);
		assertEquals("<web-app />\n", Files.readString(_webInf.resolve("web.xml")));
		assertFalse(Files.exists(_webInf.resolve("added.txt")));
		assertFalse(Files.exists(backup));

		// A second revert with nothing to undo still succeeds and writes exactly one history line:
		// a UTC time ending in Z, a space, then the message.
		assertEquals(0, PatcherRunner.run(_toolFolder, "revert").exitCode);

		assertTrue(
			Files.readString(_webInf.resolve("patching-history.txt")).matches(
				"\\S+Z There is no patch installed on the system\\.\n"));
	}

	@Test
	public void testRevertKeepsAPackageItCannotRestore() throws Exception {
		// The package holds b.jar with patched content plus c.jar, and the backup keeps
		// b.jar.backup in a folder named after the package.
		Path lpkg = PatcherRunner.newZip(
			_home.resolve("osgi/marketplace/x.lpkg"), "b.jar", "patched", "c.jar", "other");

		byte[] bytes = Files.readAllBytes(lpkg);

		Path backup = _webInf.resolve("patching_backup");

		Files.createDirectories(backup.resolve("OSGI_BASE_PATH/marketplace/x.lpkg"));
		Files.writeString(
			backup.resolve("OSGI_BASE_PATH/marketplace/x.lpkg/b.jar.backup"), "original");

		// Revert fails with exit code 1. The package stays byte for byte as it was, no x.lpkg_safe
		// working copy remains, and the backup is kept.
		Result result = PatcherRunner.run(_toolFolder, "revert");

		assertEquals(result.output, 1, result.exitCode);
		assertArrayEquals(bytes, Files.readAllBytes(lpkg));
		assertFalse(Files.exists(lpkg.resolveSibling("x.lpkg_safe")));
		assertTrue(Files.exists(backup));
	}

	/**
	 * The last case prints 30000 lines, and the timeout ends the test if the tool hangs on that
	 * output.
	 */
	@Test(timeout = 60000)
	public void testServerStatus() throws Exception {
		// Without server.status.script, server-status exits with 1 and asks for the property.
		Result result = PatcherRunner.run(_toolFolder, "server-status");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(
			result.output,
			result.output.contains("Please set the server.status.script in the default.properties"));

		_setStatusScript("exit 0");

		result = PatcherRunner.run(_toolFolder, "server-status");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("Server is not running"));

		// When the server is running, the script's own output is shown.
		_setStatusScript("echo listening on 8080; exit 3");

		result = PatcherRunner.run(_toolFolder, "server-status");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("listening on 8080"));

		// Standard output and standard error both reach the tool's output in order: all 30000
		// numbers, then the line from standard error.
		_setStatusScript("seq 1 30000; echo listening >&2; exit 3");

		result = PatcherRunner.run(_toolFolder, "server-status");

		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("\n30000\nlistening\n"));
	}

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Writes status.sh with the given body and makes it executable by its owner. The property is
	 * appended only when default.properties does not yet contain the word status, so later calls
	 * just rewrite the script.
	 */
	private void _setStatusScript(String body) throws Exception {
		Path script = _home.resolve("status.sh");

		Files.writeString(script, "#!/bin/sh\n" + body + "\n");
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));

		if (!Files.readString(_toolFolder.resolve("default.properties")).contains("status")) {
			Files.writeString(
				_toolFolder.resolve("default.properties"), "server.status.script=" + script + "\n",
				StandardOpenOption.APPEND);
		}
	}

	/**
	 * The portal home, the tool folder and the web app's WEB-INF, rebuilt before each test.
	 */
	private Path _home;
	private Path _toolFolder;
	private Path _webInf;

}
