/*
 * Tests the product's install and revert logic, and the info and install actions, inside the test
 * JVM rather than through the launcher. One portal, one patches folder and a test profile with
 * absolute paths are set up once for the class. A single hotfix-7.zip holds a patched web.xml, a
 * new added.properties and a replacement portal-kernel.jar. Patches are Mockito mocks or mocked
 * constructions whose added and removed files point into that zip. Each test compares SHA-256
 * digests of the home's files before and after. Since the portal is shared, every test must leave
 * it as it found it.
 */
package com.liferay.tools.patching.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PatcherRunner;
import com.liferay.tools.patching.actions.InfoAction;
import com.liferay.tools.patching.actions.InstallAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.patch.dto.HotfixFile;
import com.liferay.tools.patching.util.ProductUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;

/**
 * Runs the install and revert rules in this JVM with a hotfix that is not loaded through the
 * signature check: a mocked Patch over a zip made here.
 */
public class ProductInstallTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The real path has its links resolved, so the absolute paths written into the profile are
		// fully resolved too.
		Path root = temporaryFolder.getRoot().toPath().toRealPath();

		_home = PatcherRunner.newPortal(root.resolve("home"));
		_patches = Files.createDirectories(root.resolve("patches"));
		_war = _home.resolve("tomcat/webapps/ROOT");

		// The profile is written as test.properties, and Configuration.load gets the same path
		// without the .properties suffix.
		Files.writeString(
			root.resolve("test.properties"),
			"global.lib.path=" + _home.resolve("tomcat/lib/ext") + "\nliferay.home=" + _home +
				"\ntools.path=" + _home.resolve("tools") + "\nwar.path=" + _war +
					"\npatches.folder=" + _patches + "\n");

		Configuration.load(root.resolve("test").toString());

		// Entries are under binaries/ and then a root placeholder: WAR_PATH for
		// tomcat/webapps/ROOT and GLOBAL_LIB_PATH for tomcat/lib/ext, as the assertions below
		// expect.
		_zip = PatcherRunner.newZip(
			root.resolve("hotfix-7.zip"), "binaries/WAR_PATH/WEB-INF/web.xml", "patched\n",
			"binaries/WAR_PATH/WEB-INF/classes/added.properties", "added\n",
			"binaries/GLOBAL_LIB_PATH/portal-kernel.jar", "kernel\n");
	}

	@Test
	public void testFailedInstallIsRolledBack() throws Exception {
		Map<String, String> portal = _readPortal();

		// The second added file is not in the zip, so installing it fails with an IOException that
		// names it, after web.xml has already been handled.
		Patch patch = _mockPatch(
			"WAR_PATH/WEB-INF/web.xml", "WAR_PATH/WEB-INF/missing.txt");

		try {
			ProductUtil.getProduct().installPatch(patch);

			fail();
		}
		catch (IOException ioe) {
			assertTrue(ioe.getMessage(), ioe.getMessage().contains("missing.txt"));
		}

		// Digests equal to the starting ones show that the partial install was rolled back.
		assertEquals(portal, _readPortal());
	}

	@Test
	public void testInfoListsTheHotfixes() throws Exception {
		StringWriter stringWriter = new StringWriter();

		// A root appender that prints only the message captures what InfoAction logs, one line
		// each.
		Logger.getRootLogger().addAppender(
			new WriterAppender(new PatternLayout("%m%n"), stringWriter));

		// Three copies of one zip; only the file name tells the mocked constructions apart.
		String[] names = {"hotfix-5.zip", "hotfix-7.zip", "hotfix-9.zip"};

		for (String name : names) {
			Files.copy(_zip, _patches.resolve(name));
		}

		// CALLS_REAL_METHODS keeps the real logic for the methods left unstubbed. The id, name and
		// version come from the file name, e.g. hotfix-9.zip gives id 9, name hotfix-9 and version
		// 7.4.
		try (MockedConstruction<Patch> mockedConstruction = mockConstruction(
				Patch.class, withSettings().defaultAnswer(CALLS_REAL_METHODS),
				(patch, context) -> {
					// The first constructor argument is the zip file.
					String name = ((File)context.arguments().get(0)).getName();

					doReturn(
						Integer.parseInt(name.replaceAll("\\D", ""))
					).when(
						patch
					).getId();
					doReturn(
						name.replace(".zip", "")
					).when(
						patch
					).toString();
					doReturn(
						new String[] {"ISSUE-1", "ISSUE-3"}
					).when(
						patch
					).getFixedIssues();
					doReturn(
						name.equals("hotfix-9.zip") ? "7.4" : "2024.Q1 LTS"
					).when(
						patch
					).getProductVersion();
				})) {

			assertEquals(0, new InfoAction().run(new Command(new String[] {"info"})));
		}
		finally {
			// The appender and the copies are removed even on failure, so later tests see no extra
			// output and an empty patches folder.
			Logger.getRootLogger().removeAllAppenders();

			for (String name : names) {
				Files.delete(_patches.resolve(name));
			}
		}

		String output = stringWriter.toString();

		// hotfix-5 is older than hotfix-7 and hotfix-9 needs version 7.4, so only hotfix-7 will be
		// installed. ISSUE-2 is reported because the portal counts it among its installed fixes
		// and no mocked patch fixes it.
		assertTrue(
			output,
			output.contains(
				"Available patches: hotfix-5, hotfix-7, hotfix-9\n\n" +
					"Detailed patch list: \n" +
						"  [ -] hotfix-5 :: Currently not installed; Won't be " +
							"installed: It is not the latest patch\n" +
								"  [ I] hotfix-7 :: Currently not installed; Will be " +
									"installed.\n" +
										"  [ !] hotfix-9 :: Currently not installed; Won't " +
											"be installed: requires version 7.4\n" +
												"WARNING: some of the currently installed " +
													"fixes are not available:\n" +
														"  * ISSUE-2\n"));
	}

	@Test
	public void testInstallAndRevert() throws Exception {
		Map<String, String> portal = _readPortal();

		Product product = ProductUtil.getProduct();

		// Three added files, two of which replace existing files, plus the removal that _stubPatch
		// adds for portal-ext.properties.
		product.installPatch(
			_mockPatch(
				"WAR_PATH/WEB-INF/web.xml", "WAR_PATH/WEB-INF/classes/added.properties",
				"GLOBAL_LIB_PATH/portal-kernel.jar"));

		Path backup = _war.resolve("WEB-INF/patching_backup");

		assertEquals("patched\n", _read(_war.resolve("WEB-INF/web.xml")));
		assertEquals("kernel\n", _read(_home.resolve("tomcat/lib/ext/portal-kernel.jar")));
		assertEquals("added\n", _read(_war.resolve("WEB-INF/classes/added.properties")));
		assertFalse(Files.exists(_war.resolve("WEB-INF/classes/portal-ext.properties")));

		// Each replaced or removed file is backed up under its placeholder root with .backup
		// appended. added.properties is new, so it has no backup and is listed in
		// new_files.list.backup instead.
		assertEquals(
			portal.get("tomcat/webapps/ROOT/WEB-INF/web.xml"),
			_bytes(backup.resolve("WAR_PATH/WEB-INF/web.xml.backup")));
		assertEquals(
			portal.get("tomcat/webapps/ROOT/WEB-INF/classes/portal-ext.properties"),
			_bytes(backup.resolve("WAR_PATH/WEB-INF/classes/portal-ext.properties.backup")));
		assertEquals(
			portal.get("tomcat/lib/ext/portal-kernel.jar"),
			_bytes(backup.resolve("GLOBAL_LIB_PATH/portal-kernel.jar.backup")));
		assertFalse(
			Files.exists(backup.resolve("WAR_PATH/WEB-INF/classes/added.properties.backup")));
		assertEquals(
			"WAR_PATH/WEB-INF/classes/added.properties" + System.lineSeparator(),
			_read(backup.resolve("new_files.list.backup")));
		assertEquals("4", _read(backup.resolve("backup-size.txt.backup")));
		// The installed patch is recorded by its toString value.
		assertEquals(
			"hotfix-7", _read(_war.resolve("WEB-INF/patching-installed-patches.txt")));

		// Revert removes the backup folder and brings back every digest, apart from the two record
		// files that _readPortal leaves out.
		product.revertPatches();

		assertFalse(Files.exists(backup));
		assertEquals(portal, _readPortal());
	}

	@Test
	public void testInstallStopsOnRegressionsUnlessForced() throws Exception {
		Map<String, String> portal = _readPortal();

		// The zip only has to exist in the patches folder; the mocked construction supplies the
		// patch's content.
		Files.copy(_zip, _patches.resolve("hotfix-7.zip"));

		PrintStream out = System.out;

		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// Each Patch the action constructs is a plain mock, stubbed by _stubPatch as hotfix-7
		// fixing only ISSUE-1.
		try (MockedConstruction<Patch> mockedConstruction = mockConstruction(
				Patch.class,
				(patch, context) -> _stubPatch(patch, "WAR_PATH/WEB-INF/web.xml"))) {

			// System.out is swapped because the action prints its refusal there; finally restores
			// it.
			System.setOut(new PrintStream(output, true));

			// Without -force the install is refused with exit code 1, the portal stays unchanged,
			// and the output suggests -force.
			assertEquals(
				1, new InstallAction().runIfServerIsDown(new Command(new String[] {"install"})));
			assertEquals(portal, _readPortal());
			assertTrue(output.toString(), output.toString().contains("install with -force"));

			// With -force the same patch is installed and replaces web.xml.
			assertEquals(
				0,
				new InstallAction().runIfServerIsDown(
					new Command(new String[] {"install", "-force"})));
			assertEquals("patched\n", _read(_war.resolve("WEB-INF/web.xml")));
		}
		finally {
			System.setOut(out);

			Files.delete(_patches.resolve("hotfix-7.zip"));
		}

		// Undoes the forced install so later tests start from the original portal.
		ProductUtil.getProduct().revertPatches();

		assertEquals(portal, _readPortal());
	}

	@ClassRule
	public static TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Hex SHA-256 of the file's bytes, so maps compare file contents exactly without holding them.
	 */
	private static String _bytes(Path path) throws Exception {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

		return HexFormat.of().formatHex(messageDigest.digest(Files.readAllBytes(path)));
	}

	private static String _read(Path path) throws IOException {
		return Files.readString(path);
	}

	/**
	 * The digest of every file of the home but the patch history and the record of the last
	 * installed patch, which revert leaves.
	 */
	private static Map<String, String> _readPortal() throws Exception {
		// TreeMap keeps entries ordered by relative path, so two maps that differ show their files
		// in a stable order.
		Map<String, String> files = new TreeMap<>();

		try (Stream<Path> paths = Files.walk(_home)) {
			// The cast lets a for loop run over the stream while try-with-resources still closes
			// the walk.
			for (Path path : (Iterable<Path>)paths::iterator) {
				if (Files.isRegularFile(path) &&
					!path.endsWith("patching-history.txt") &&
					!path.endsWith("patching-installed-patches.txt")) {

					files.put(_home.relativize(path).toString(), _bytes(path));
				}
			}
		}

		return files;
	}

	/**
	 * A fresh mock for each call, so stubbing never carries over between tests.
	 */
	private Patch _mockPatch(String... addedFiles) {
		return _stubPatch(mock(Patch.class), addedFiles);
	}

	private Patch _stubPatch(Patch patch, String... addedFiles) {
		// Each added path becomes a HotfixFile with an empty second value.
		List<HotfixFile> hotfixFiles = Stream.of(
			addedFiles
		).map(
			path -> new HotfixFile(path, "")
		).toList();

		when(patch.getAddedFiles()).thenReturn(hotfixFiles);
		// getFile answers a File made by appending the requested name to the zip's path.
		when(patch.getFile(anyString())).thenAnswer(
			invocation -> new File(_zip.toFile(), invocation.getArgument(0)));
		when(patch.getFixedIssues()).thenReturn(new String[] {"ISSUE-1"});
		when(patch.getProductVersion()).thenReturn("2024.q1-lts");
		when(patch.getRemovedFiles()).thenReturn(
			List.of(Paths.get("WAR_PATH/WEB-INF/classes/portal-ext.properties")));
		when(patch.toString()).thenReturn("hotfix-7");

		return patch;
	}

	/**
	 * Shared by every test and set once in setUpClass.
	 */
	private static Path _home;
	private static Path _patches;
	private static Path _war;
	private static Path _zip;

}
