/*
 * Checks the commands that need no portal: help in its several forms, help for one command, an
 * unknown command, and version. The tool folder sits right in the temporary root, and
 * auto-discovery never runs. So these commands must succeed without any configuration.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherRunner.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpAndVersionTest {

	@Before
	public void setUp() throws Exception {
		_toolFolder = PatcherRunner.newToolFolder(temporaryFolder.getRoot().toPath());
	}

	@Test
	public void testGeneralHelp() throws Exception {
		// An empty second.properties makes second a known profile, and a profile name alone prints
		// the general usage, as no arguments do.
		Files.createFile(_toolFolder.resolve("second.properties"));

		String[][] calls = {{}, {"help"}, {"usage"}, {"/?"}, {"second"}};

		for (String[] args : calls) {
			Result result = PatcherRunner.run(_toolFolder, args);

			assertEquals(result.toString(), 0, result.exitCode);
			assertTrue(result.toString(), result.output.contains("Usage: patching-tool.sh"));
			assertTrue(result.output, result.output.contains("support-info"));
			assertFalse(result.output, result.output.contains("not available"));
		}
	}

	@Test
	public void testHelpOfOneCommand() throws Exception {
		Result result = PatcherRunner.run(_toolFolder, "help", "install");

		assertEquals(0, result.exitCode);
		assertTrue(result.output, result.output.contains("install [hotfix-<number>] [-force]"));

		// An unknown command name still gives exit code 0, with a message that help is not
		// available.
		result = PatcherRunner.run(_toolFolder, "help", "nosuch");

		assertEquals(0, result.exitCode);
		assertTrue(
			result.output,
			result.output.contains("Help is not available for command \"nosuch\"."));
	}

	@Test
	public void testUnknownCommand() throws Exception {
		Result result = PatcherRunner.run(_toolFolder, "nosuch");

		// A word that is neither an action nor a profile gives exit code 1.
		assertEquals(result.output, 1, result.exitCode);
		assertTrue(result.output, result.output.contains("Unknown action or profile: 'nosuch'"));
	}

	@Test
	public void testVersion() throws Exception {
		Result result = PatcherRunner.run(_toolFolder, "version");

		assertEquals(result.output, 0, result.exitCode);
		// tool.version is a system property of the test JVM, and the tool must print the same
		// value.
		assertTrue(
			result.output,
			result.output.contains("Patching-tool version: " + System.getProperty("tool.version")));
	}

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private Path _toolFolder;

}
