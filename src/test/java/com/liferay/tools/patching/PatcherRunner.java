package com.liferay.tools.patching;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the packaged tool as its users do: the launcher in a tool folder laid out as
 * target/patching-tool, inside a portal home when one is given.
 */
public class PatcherRunner {

	public static final Path PACKAGE = Paths.get("target/patching-tool").toAbsolutePath();

	public static Result exec(Path workDir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(
			workDir.toFile()).redirectErrorStream(true).start();

		process.getOutputStream().close();

		byte[] bytes = process.getInputStream().readAllBytes();

		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();

			throw new AssertionError("Timed out: " + Arrays.toString(command));
		}

		return new Result(process.exitValue(), new String(bytes, StandardCharsets.UTF_8));
	}

	/**
	 * Writes a hotfix zip that is laid out right but not signed with the tool's key.
	 */
	public static Path newHotfixZip(Path zip, int id) throws Exception {
		String hotfixJson =
			"{\"patch\": {\"id\": " + id + "}, \"requirement\": " +
				"{\"product-version\": \"2024.q1-lts\", " +
					"\"patching-tool-version\": 4000}, \"added\": [], " +
						"\"removed\": [], \"fixed-issues\": [\"ISSUE-1\"]}";

		return newZip(
			zip, "hotfix.json", hotfixJson, "hotfix.sign", "not a signature",
			"binaries/WAR_PATH/WEB-INF/web.xml", "<web-app patched=\"true\" />");
	}

	public static Path newPortal(Path home) throws Exception {
		Result result = exec(
			Paths.get("."), "sh", "stubs/portal.sh", home.toString());

		if (result.exitCode != 0) {
			throw new AssertionError(result.output);
		}

		return home;
	}

	/**
	 * Writes a zip of the given entries, each a name followed by its text.
	 */
	public static Path newZip(Path zip, String... entries) throws Exception {
		Files.createDirectories(zip.getParent());

		try (ZipOutputStream zipOutputStream = new ZipOutputStream(
				Files.newOutputStream(zip))) {

			for (int i = 0; i < entries.length; i += 2) {
				zipOutputStream.putNextEntry(new ZipEntry(entries[i]));
				zipOutputStream.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}

		return zip;
	}

	/**
	 * Lays out home/patching-tool with the packaged launcher, lib and an empty patches folder.
	 */
	public static Path newToolFolder(Path home) throws Exception {
		Path toolFolder = home.resolve("patching-tool");

		Files.createDirectories(toolFolder.resolve("patches"));
		Files.createSymbolicLink(toolFolder.resolve("lib"), PACKAGE.resolve("lib"));
		Files.copy(
			PACKAGE.resolve("patching-tool.sh"), toolFolder.resolve("patching-tool.sh"));

		return toolFolder;
	}

	public static Result run(Path toolFolder, String... args) throws Exception {
		List<String> command = new ArrayList<>();

		command.add("sh");
		command.add(toolFolder.resolve("patching-tool.sh").toString());
		command.addAll(Arrays.asList(args));

		return exec(toolFolder.getParent(), command.toArray(new String[0]));
	}

	public static class Result {

		public Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + exitCode + ":\n" + output;
		}

		public final int exitCode;
		public final String output;

	}

}
