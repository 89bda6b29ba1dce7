/*
 * Tests the reporting commands info, modules-info and support-info through the launcher. setUp
 * only creates the tool folder. Each test that needs a portal then builds it with portal.sh, so
 * testNotConfigured sees a home with no portal and no properties. None of these tests runs
 * auto-discovery on its own; the first reporting command does it.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherRunner.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportTest {

	@Before
	public void setUp() throws Exception {
		_home = temporaryFolder.getRoot().toPath().resolve("home");
		_toolFolder = PatcherRunner.newToolFolder(_home);
	}

	@Test
	public void testInfo() throws Exception {
		PatcherRunner.newPortal(_home);

		// portal-patcher-properties.jar holds a patcher.properties whose installed.patches value
		// is the patch that info reports as installed.
		Path jar = _home.resolve(
			"tomcat/webapps/ROOT/WEB-INF/shielded-container-lib/" +
				"portal-patcher-properties.jar");

		try (JarOutputStream jarOutputStream = new JarOutputStream(
				Files.newOutputStream(jar))) {

			jarOutputStream.putNextEntry(new ZipEntry("patcher.properties"));
			jarOutputStream.write(
				"installed.patches=hotfix-3\n".getBytes(StandardCharsets.UTF_8));
		}

		Result result = PatcherRunner.run(_toolFolder, "info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("  * DXP version: 2024.Q1 LTS"));
		assertTrue(
			result.output,
			result.output.contains(
				"  * Patching Tool version: " + System.getProperty("tool.version")));
		// The time is UTC to the second, e.g. 2024-03-05T14:05:09Z, followed by a newline.
		assertTrue(
			result.output,
			result.output.matches("(?s).*  \\* Time: \\d{4}-\\d\\d-\\d\\dT[\\d:]{8}Z\n.*"));
		assertTrue(result.output, result.output.contains("Currently installed patch: hotfix-3"));
		assertTrue(
			result.output,
			result.output.contains("There is no patch in the 'patches' directory"));
	}

	@Test
	public void testInfoRejectsAnUnsignedHotfix() throws Exception {
		PatcherRunner.newPortal(_home);
		// The unsigned zip is named by its real path in the error and then ignored, so info still
		// exits with 0 and lists no patch.
		PatcherRunner.newHotfixZip(_toolFolder.resolve("patches/hotfix-5.zip"), 5);

		Result result = PatcherRunner.run(_toolFolder, "info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(
			result.output,
			result.output.contains(
				"Problem while reading patch " +
					_toolFolder.resolve("patches/hotfix-5.zip").toRealPath()));
		assertTrue(result.output, result.output.contains("InvalidPatchSignatureException"));
		// - stands for no installed patch.
		assertTrue(result.output, result.output.contains("Currently installed patch: -"));
		assertTrue(
			result.output,
			result.output.contains("There is no patch in the 'patches' directory"));
	}

	@Test
	public void testModulesInfo() throws Exception {
		PatcherRunner.newPortal(_home);
		// A jar without a manifest is skipped, so only three bundles are counted, and none of them
		// is reported as cached.
		PatcherRunner.newZip(_home.resolve("osgi/modules/no-manifest.jar"), "a.txt", "a");

		Result result = PatcherRunner.run(_toolFolder, "modules-info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("\n  com.example.alpha:1.2.3\n"));
		assertTrue(result.output, result.output.contains("\n  com.example.beta:2.0.0.20240101\n"));
		assertTrue(result.output, result.output.contains("\n  com.example.gamma:4.1.0\n"));
		assertFalse(result.output, result.output.contains("cached"));
		assertTrue(result.output, result.output.contains("  * Number of processed bundles: 3"));
	}

	@Test
	public void testNotConfigured() throws Exception {
		// The home has no portal yet, so each report exits with 1 and says the tool is not
		// configured.
		for (String command : new String[] {"info", "modules-info", "support-info"}) {
			Result result = PatcherRunner.run(_toolFolder, command);

			assertEquals(result.output, 1, result.exitCode);
			assertTrue(
				result.output,
				result.output.contains("Patching Tool is not configured yet"));
		}
	}

	@Test
	public void testSupportInfo() throws Exception {
		PatcherRunner.newPortal(_home);

		// revert writes the first history entry, which support-info later copies.
		assertEquals(0, PatcherRunner.run(_toolFolder, "revert").exitCode);

		// The report goes to a file rather than the console, so the product information is missing
		// from the output.
		Result result = PatcherRunner.run(_toolFolder, "support-info");

		assertEquals(result.output, 0, result.exitCode);
		assertTrue(result.output, result.output.contains("The process is ready"));
		assertFalse(result.output, result.output.contains("Product information"));

		// The file name carries a timestamp of a four-digit year and five two-digit groups, and
		// exactly one such file is expected.
		File[] files = _toolFolder.toFile().listFiles(
			(dir, name) -> name.matches(
				"patching-tool-support-info-\\d{4}(-\\d\\d){5}\\.txt"));

		assertEquals(1, files.length);

		String text = Files.readString(files[0].toPath());

		assertTrue(text, text.contains("  * DXP version: 2024.Q1 LTS"));
		assertTrue(text, text.contains("  com.example.alpha:1.2.3"));
		// The history heading ends in CRLF, and the entry line may end in either CRLF or LF.
		assertTrue(
			text,
			text.matches(
				"(?s).*Patch history:\r\n\\S+Z There is no patch installed on the " +
					"system\\.\r?\n.*"));
	}

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private Path _home;
	private Path _toolFolder;

}
