/*
 * Static helpers for the patching tool's file work, built on the TrueVFS TFile API, where zip, jar
 * and similar archives can be browsed like folders. Reading helpers (readText, readLines,
 * readLineSet, readBytes and the manifest readers) feed writing helpers (writeString, writeLines,
 * copyFile). appendChanges and subtractLines combine them by building the new content in a
 * temporary file and copying it back over the target. isSameContent compares jars by their
 * manifest Checksum header and other files by length and MD5, and updateToolInfo refreshes a
 * cached tool info file with a conditional HTTP request. The shared state is the appendedPaths set
 * plus TrueVFS's process-wide mount state and archive detector, which several methods unmount or
 * change.
 */
package com.liferay.tools.patching.files;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;

import com.liferay.tools.patching.ProtocolConfig;
import com.liferay.tools.patching.TFileWrapper;
import com.liferay.tools.patching.config.ToolConfig;
import com.liferay.tools.patching.constants.Constants;
import com.liferay.tools.patching.filters.FileNameFilter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Lombok;
import lombok.SneakyThrows;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TFileReader;
import net.java.truevfs.access.TPath;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

/**
 * Patch Files category.
 */
public class PatchFiles{

	/**
	 * Base location for remote support files. The scheme comes from ProtocolConfig, and
	 * updateToolInfo appends the tool info file name to it.
	 */
	private static String supportUrl = ProtocolConfig.getProtocol().concat("://files.vendor.example/public/support/");

	private static Logger logger = Logger.getLogger(PatchFiles.class.getName());

	/**
	 * Holds the absolute paths of targets that already got the appended-changes header, so
	 * appendChanges writes that header at most once per target. It is private, only ever added to,
	 * and lives as long as the class.
	 */
	private static Set<String> appendedPaths = new HashSet<String>();

	/**
	 * Appends the content of the source file to the target file. A header is added the first time a non-SQL target
	 * file is changed.
	 *
	 * @throws IOException
	 */
	public static void appendChanges(TFile source, TFile target) {
		TFile tmpFile = null;
		try {
			// The temp file serves twice: first it holds a copy of the source for reading, then it
			// is overwritten with the target content and extended. It is removed when the JVM
			// exits.
			tmpFile = new TFileWrapper(File.createTempFile("patching-tool", ".properties")).getFile();
			tmpFile.deleteOnExit();

			// The source text is read from this copy right away, because the same temp file is
			// overwritten with the target's content a few steps later.
			copyFile(source, tmpFile);

			String sourceContent = readText(tmpFile);

			// readText returns null only for a missing file, so a missing copy is treated as empty
			// source content.
			if (sourceContent == null)
				sourceContent = "";

			StringBuffer sb = new StringBuffer();
			// The two line separators keep the appended block apart from the last line of the
			// existing target content.
			sb.append(Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR);

			// SQL targets never get the ## header. Other targets get it only on their first append
			// in this run, tracked by absolute path.
			if (!target.getName().endsWith(".sql") && !appendedPaths.contains(target.getAbsolutePath())) {
				sb.append("##" + Constants.LINE_SEPARATOR + "## Changes appended by patching tool" + Constants.LINE_SEPARATOR + "##"
						+ Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR);

				appendedPaths.add(target.getAbsolutePath());
			}

			sb.append(sourceContent);

			// An empty target is created so the following copy has a file to put into the temp
			// file.
			if (!target.exists()) {
				target.createNewFile();
			}

			// This replaces the temp file's source copy with the current target content. The
			// source copy is no longer needed because sourceContent was already read.
			copyFile(target, tmpFile);

			// The block is appended to the target's content, and the result is then copied back
			// over the target. For example, target 'x=1' and source 'y=2' on the first call give
			// 'x=1', two separators, the three header lines, a blank line, then 'y=2'.
			writeString(tmpFile, sb.toString(), false, true);
			copyFile(tmpFile, target);
		} catch (Throwable t) {
			// Lombok.sneakyThrow rethrows any checked exception unchanged without declaring it, so
			// callers receive the original IOException.
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Appends the text to the file at the given path, creating the file if needed
	 * @throws IOException
	 */
	@SneakyThrows
	public static void writeFile(String text, String filePath) {
		TFile file = new TFile(filePath);
		// Null or empty text returns before anything is touched, so no empty file is created.
		if (text == null || text.equals("")) {
			return;
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		// Appends without the equality check, so repeated calls keep adding the same text.
		writeString(file, text, false, true);
	}

	@SneakyThrows
	public static TFile toPlainFile(TFile file) {
		// Unmounting first commits and releases any archive file system TrueVFS keeps for this
		// path, so the path can be opened again as plain bytes.
		TVFS.umount(file);
		logger.debug(file.getCanonicalPath() + " will be read as a file, not an archive");
		// toNonArchiveFile turns off archive detection for the last path segment, so a jar or zip
		// here is handled as a single file.
		return new TFile(file).toNonArchiveFile();
	}

	/**
	 * Checks whether the file, or its closest existing parent, is writable. It retries a few times after unmounting
	 * everything and returns false if it stays read-only. It throws a {@link FileNotFoundException} if no existing
	 * parent can be found.
	 */
	public static boolean isWritable(TFile file) {
		try {
			// For a missing file, the loop walks up to the nearest existing parent folder and
			// tests that folder instead, since that is where the file would be created.
			if (!file.exists()) {
				TFile f = file;

				TFile parent = new TFileWrapper(file.getParentFile()).getFile();
				while (true) {
					if (parent.exists()) {
						file = parent;
						break;
					}
					// Reaching the file system root without finding an existing folder ends the
					// check with a FileNotFoundException, thrown without being declared.
					if (parent.getParentFile() == null) {
						logger.debug("There is no further parent for " + parent.getCanOrAbsPath());

						throw new FileNotFoundException("Cannot find existing parent for " + f.getCanOrAbsPath());
					}
					parent = parent.getParentFile();
				}
			}
			// Each failed check unmounts all archives and sleeps 100 ms before testing again.
			// After the fourth failure i reaches 4 and the method returns false, so the total wait
			// is about 0.4 s.
			int i = 0;
			while (!file.canWrite()) {
				logger.debug("Doesn't have write permission to file " + file.getCanonicalPath());

				logger.debug("Umounting everything, waiting 0.1 sec and trying again.");
				TVFS.umount();
				Thread.sleep(100);

				i++;
				logger.debug("Iteration #" + i + " is over.");
				if (i > 3) {
					return false;
				}
			}

			return true;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	@SneakyThrows
	public static void setArchiveDetector(TArchiveDetector detector) {
		// Mounted archives are committed and released before the detector changes, so no archive
		// file system stays mounted under the old extension rules.
		TVFS.umount();
		// Only TFile objects created after this call use the new detector.
		TConfig.current().setArchiveDetector(detector);
		logger.debug("Archive detection is set to the following extensions: " + detector.getExtensions());
	}

	public static void closeQuietly(FileInputStream fileInputStream) {
		// Both typed overloads forward to the varargs form below.
		closeQuietly(new Closeable[]{fileInputStream});
	}

	public static void closeQuietly(TFileInputStream fis) {
		closeQuietly(new Closeable[]{fis});
	}

	/**
	 * Null entries are skipped and an IOException from close is swallowed, so every later entry
	 * still gets its close attempt even if an earlier one fails.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					/* Ignore */
				}
			}
		}
	}

	/**
	 * Copies one file to another. It first tries to copy preserving the file attributes and falls back to a plain
	 * recursive copy. Besides that, it creates all necessary folders, in case they are missing.
	 *
	 * @throws IOException
	 */
	@SneakyThrows
	public static void copyFile(TFile source, TFile target) {
		// Only a missing target on the plain file system gets its parent folders made here. A
		// target whose enclosing archive is set skips this step.
		if (!target.exists() && target.getEnclArchive() == null) {
			target.getParentFile().mkdirs();
		}

		// Both ends are switched to non-archive views, so a jar or zip is copied as one file of
		// bytes rather than unpacked into a folder tree.
		TFile from = source.toNonArchiveFile();
		TFile to = target.toNonArchiveFile();

		try {
			// cp_p also keeps attributes such as the last-modified time. If it fails, the error is
			// logged and cp_r copies again without preserving them, recursing into folders.
			from.cp_p(to);
		} catch (Exception e) {
			logger.error(e);
			logger.debug(e, e);

			from.cp_r(to);
		}
	}

	/**
	 * Creates a file on a given path and returns it. Throws an I/O Exception if the file already exists.
	 */
	public static TFile createFile(String filePath) {
		try {
			TFile file = new TFileWrapper(filePath).getFile();

			// Missing parent folders are created first so that createNewFile can succeed.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// createNewFile returns false when the file already exists. That case becomes an
			// IOException instead of returning the existing file.
			if (!file.createNewFile()) {
				throw new IOException("The file name already exists");
			}

			TVFS.umount(file);

			return file;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Deletes a workspace directory or a file. It considers when the file belongs to a nested archive.
	 */
	@SneakyThrows
	public static void deleteRecursively(TFile dir) {
		try {
			// rm_r removes a folder with all its content, entries inside archives included. A
			// failure is logged at debug level and rethrown to the caller.
			dir.rm_r();
		} catch (IOException e) {
			logger.debug(e.toString() + " : Cannot delete " + dir.getCanOrAbsPath() + ". Skipping.");
			throw e;
		}
	}
	/**
	 * Deletes a path bottom-up by plain recursion. A path that doesn't exist counts as deleted and
	 * returns true.
	 */
	public static boolean deleteDirectory(String path) {
		TFile file = new TFileWrapper(path).getFile();

		if (!file.exists()) {
			return true;
		}

		boolean directoriesDeletedSuccessfully = true;

		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				// Once a child fails, && short-circuits, so the remaining children are not tried
				// and the folder itself is kept.
				directoriesDeletedSuccessfully = directoriesDeletedSuccessfully && deleteDirectory(f.getPath());
			}
		}

		// The path itself is deleted only when every child went away. For example, a folder
		// containing one file that won't delete returns false and stays on disk.
		if (directoriesDeletedSuccessfully && file.delete()) {
			return true;
		}

		return false;
	}

	@SneakyThrows
	private static void downloadFile(String fileURL, TFile downloadFile) {
		InputStream stream = null;
		TFileOutputStream outStream = null;
		URLConnection urlConnection = null;

		URL url;
		try {
			// A malformed URL is rethrown before any output file is opened, so nothing needs
			// cleaning up.
			url=new URL(fileURL);
		} catch(Exception e) {
			throw Lombok.sneakyThrow(e);
		}

		try {
			// Because the output file is opened before connecting, a failed connection also goes
			// through the cleanup below, which deletes the file just created.
			outStream = new TFileOutputStream(downloadFile);

			urlConnection = url.openConnection();
			stream = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];

			// Read bytes (and store them) until there is nothing more to read(-1)
			int length;
			while ((length = stream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}

			stream.close();
			outStream.close();
		}
		catch(Exception e)
		{
			// On any failure, both streams are closed and the partial file is deleted before the
			// original exception is rethrown. This keeps a truncated download from staying in the
			// cache.
			if (stream != null) {
				stream.close();
			}

			if (outStream != null) {
				outStream.close();
			}

			deleteRecursively(downloadFile);

			throw e;
		}
	}

	/**
	 * Tests whether the given path denotes an existing directory.
	 */
	public static boolean isDirectoryPath(String path) {
		TFile file = new TFileWrapper(path).getFile();

		if (file.exists() && file.isDirectory()) {
			return true;
		}

		return false;
	}

	/**
	 * Tests whether the file denotes an existing directory, see {@link #isDirectoryPath(String)}.
	 */
	public static boolean isDirectory(TFile file) {
		return isDirectoryPath(file.getPath());
	}

	/**
	 * Returns the MD5 of a file.
	 *
	 * @return MD5
	 * @throws IOException
	 */
	@SneakyThrows
	public static byte[] computeMd5(TFile file) {
		// Reading the whole stream through DigestInputStream feeds every byte into the digest. The
		// buffer contents themselves are discarded.
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			TFileInputStream fis = new TFileInputStream(file);
			try {
				DigestInputStream stream = new DigestInputStream(fis, md);
				try {
					byte[] b = new byte[1024];
					while (stream.read(b) > 0)
						;

					digest = md.digest();
				} finally {
					stream.close();
				}
			} finally {
				fis.close();
			}

		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this branch, the only one that
			// returns null, is not expected to run.
			logger.error(e, e);
		}

		return digest;
	}

	/**
	 * Adds every non-folder entry under stringPath to collection, depth first, as TFile objects.
	 * The raw Collection type accepts any collection the caller passes.
	 */
	public static void collectFiles(Collection collection, String stringPath) {
		TFile file = new TFileWrapper(stringPath).getFile();
		TFile[] children = file.listFiles();
		// listFiles gives null when the path is not a readable folder, so a missing path or a
		// plain file adds nothing.
		if (children == null) {
			return;
		}

		for (TFile f : children) {
			// Symbolic links to folders are added as entries instead of followed, which keeps link
			// loops from recursing forever.
			if (f.isDirectory() && !Files.isSymbolicLink(new TPath(f))) {
				collectFiles(collection, f.getAbsolutePath());
			} else {
				collection.add(f);
			}
		}
	}

	public static boolean isEmptyDirectory(TFile dir) {
		if (!dir.isDirectory())
			return false;

		// A folder with any entry, hidden ones included, counts as non-empty.
		String[] children = dir.list();

		if (children.length > 0)
			return false;

		return true;
	}

	@SneakyThrows
	public static Attributes readManifestAttributes(TFile archive) {
		String archivePath = archive.getCanOrAbsPath();
		// Only paths ending in .jar, in any letter case, are read; anything else returns null at
		// once.
		String extension = PatchFiles.getExtension(archivePath.toLowerCase());
		if (!extension.equals(".jar")) {
			return null;
		}
		String manifestFilePath = archive.getCanOrAbsPath() + "/META-INF/MANIFEST.MF";

		Manifest manifest = null;

		// TConfig.open pushes a configuration that lasts until close in the finally block, so the
		// detector set here only affects this read.
		TConfig config = TConfig.open();
		try {
			// With this detector, zip and lpkg files are mounted by the zip driver and ear, war
			// and jar files by the jar driver. That lets the manifest path inside the jar be
			// opened like a normal file.
			TArchiveDetector detector = new TArchiveDetector(TArchiveDetector.NULL, new Object[][]{
					{ "zip|lpkg", new ZipDriver() },
					{ "ear|war|jar", new JarDriver() }
			});
			config.setArchiveDetector(detector);
			try {
				// For a.jar this opens a.jar/META-INF/MANIFEST.MF. An IOException, such as from a
				// missing manifest, is logged and leaves manifest null.
				InputStream is = new TFileInputStream(manifestFilePath);

				try {
					manifest = new Manifest(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				logger.debug("Cannot read manifest file: " + manifestFilePath);
			}
		} finally {
			if (config != null) {
				config.close();
			}
		}

		if (manifest == null) {
			return null;
		}

		Attributes attributes = manifest.getMainAttributes();

		// Attributes are returned only when the first Bundle-SymbolicName clause has a non-empty
		// name; otherwise the result is null.
		String bundleSymbolicNameHeader = attributes.getValue("Bundle-SymbolicName");

		// parseHeader splits the header into clauses keyed by name. For example,
		// 'my.module;singleton:=true' yields the single key 'my.module'.
		Parameters bsnp = OSGiHeader.parseHeader(bundleSymbolicNameHeader);

		Set<String> bsns = bsnp.keySet();

		if (bsns.isEmpty()) {
			return null;
		}

		String bsn = bsns.iterator().next();

		if (StringUtil.isEmpty(bsn)) {
			return null;
		}

		return attributes;
	}

	/**
	 * Returns the text from the last dot onward, dot included, or an empty string for null or
	 * dot-free input. For example, 'a/b.tar.gz' gives '.gz'.
	 */
	public static String getExtension(String filePath) {
		// find the latest index of "." in file path
		if (filePath != null) {
			int index = filePath.lastIndexOf(".");

			if (index != -1) {
				// extract substring starting at the dot (.)
				return filePath.substring(index);
			}
		} else {
			return "";
		}

		return "";
	}

	@SneakyThrows
	public static String[] listRelativePaths(TFile dirFile) {
		// The root's canonical path is the prefix that collectRelativePaths cuts from each file's
		// canonical path, so the results are relative to dirFile.
		String dirPath = StringUtil.normalizeDirPath(dirFile.getCanonicalPath());

		List<String> paths = new ArrayList<String>();

		collectRelativePaths(dirFile, dirPath, paths);

		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Takes the part after the last forward slash, or failing that after the last backslash. For
	 * example, 'lib\\x.jar' gives 'x.jar'.
	 */
	public static String getFileName(String filePath) {
		int index = filePath.lastIndexOf("/");

		if (index > 0) {
			return filePath.substring(index + 1);
		}

		index = filePath.lastIndexOf("\\");

		if(index > 0)
		{
			return filePath.substring(index + 1);
		}

		return filePath;
	}

	public static String[] listNames(String dirPath) {
		// A null dirPath gives null rather than an empty array. FileNameFilter decides which entry
		// names are returned.
		if (dirPath == null) {
			return null;
		}

		TFile dir = new TFileWrapper(dirPath).getFile();

		return dir.list(new FileNameFilter());
	}

	private static Map<String,String> getManifestMap(JarFile jarfile) throws IOException
	{
		Map<String,String> map = new HashMap<String,String>();
		// The jar is closed here, as every caller opens it only for this.
		try {
			Manifest mf = jarfile.getManifest();
			Attributes main = mf.getMainAttributes();
			for (Object o : main.keySet()) {
				Object val = main.get(o);
				if (val!=null) {
					// Keys are the header names as written in the manifest, for example
					// 'Checksum', and values are the raw header text.
					map.put(o.toString(),val.toString());
				}
			}
		} finally {
			jarfile.close();
		}
		return map;
	}

	@SneakyThrows
	public static Map<String,String> readManifestMap(TFile file) {
		Map<String,String> map = new HashMap<String,String>();
		TFileInputStream fis = null;
		try {
			fis = new TFileInputStream(file);
			Manifest mf = new Manifest(fis);
			Attributes main = mf.getMainAttributes();
			for (Object o : main.keySet()) {
				Object val = main.get(o);
				if (val!=null) {
					map.put(o.toString(),val.toString());
				}
			}
		} finally {
			if (fis!=null) {
				fis.close();
			}
		}
		return map;		
	}
	
	/**
	 * Builds a sibling path with '.portal' inserted before the last extension, so
	 * 'conf/a.properties' becomes 'conf/a.portal.properties'. A name with no dot, or only a
	 * leading dot, gets '.portal' appended instead: '.env' becomes '.env.portal'.
	 */
	public static TFile getPortalFile(TFile file) {
		String fileName = file.getName();
		String filePath = file.toString();

		int indexOfDot = fileName.lastIndexOf('.');
		String portalFilePath;
		if (indexOfDot > 0) {
			// The last occurrence of the name in the full path marks where the parent part ends,
			// so only the name part is rewritten.
			int indexOfExtension = filePath.lastIndexOf(fileName);
			String portalFileName = fileName.substring(0, indexOfDot)
					+ ".portal"
					+ fileName.substring(indexOfDot);
			portalFilePath = filePath.substring(0, indexOfExtension)
					+ portalFileName;
		} else {
			portalFilePath = filePath + ".portal";
		}

		return new TFileWrapper(portalFilePath).getFile();
	}

	public static boolean isModuleArchive(String filePath) {
		String fileExtension = PatchFiles.getExtension(filePath);

		// Only .jar, .war and .zip paths qualify, compared without regard to case.
		if (!fileExtension.equalsIgnoreCase(".jar")
				&& !fileExtension.equalsIgnoreCase(".war")
				&& !fileExtension.equalsIgnoreCase(".zip")) {
			return false;
		}

		String normalizedPath = StringUtil.normalizePath(filePath);

		// After that, the normalized path must contain the configured modules path. Failing that,
		// the raw path must contain the literal MODULES_BASE_PATH marker.
		if (!StringUtil.isEmpty(ToolConfig.getModulesPath()) && normalizedPath.contains(ToolConfig.getModulesPath())) {
			return true;
		} else if (filePath.contains("MODULES_BASE_PATH")) {
			return true;
		}

		return false;
	}
	/**
	 * Verifies whether a file name is valid or not. On Windows, files can contains anything except for: <br />
	 * < > : " / \ | ? *<br />
	 * The regular expression matches against all these special characters.<br />
	 *
	 * It also fails to match against reserved words such as: CON, PRN, AUX, NUL, COM1-COM9, LPT1-LPT9
	 * And accepts anything. Besides that, the regex fails to match anything that contains blank spaces only or it ends
	 * with space or dot.
	 *
	 * @param fileName
	 *            Name of the file without its parent path
	 * @return True if file name is valid for both Windows and Unix-based systems
	 */
	public static boolean isValidFileName(String fileName) {
		// With the COMMENTS flag, unescaped whitespace in the pattern is ignored, which is why the
		// space in the last character class is escaped. The final character is matched separately,
		// so an empty name fails. For example, 'readme.txt' passes while 'a.', 'a ' and 'CON.txt'
		// fail.
		Pattern pattern = Pattern.compile(
				"^(?!(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\.[^.]*)?$)[^<>:\"/\\\\|?*\\x00-\\x1F]*[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]$",
				Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);
		Matcher matcher = pattern.matcher(fileName);
		return matcher.matches();
	}

	@SneakyThrows
	public static void printResource(String resource) {
		// The resource is looked up through this class's class loader and printed to standard
		// output line by line, decoded as UTF-8.
		URL url = PatchFiles.class.getClassLoader().getResource(resource);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader((InputStream) url.getContent(), "UTF-8"));

			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Returns null for a missing file; otherwise it returns the whole content, read in 1 KB chunks
	 * through a TFileReader.
	 */
	public static String readText(TFile file) {
		try {
			if (!file.exists()) {
				return null;
			}

			StringBuffer buffer = new StringBuffer(100);

			TFileReader fr = new TFileReader(file);

			try {
				BufferedReader reader = new BufferedReader(fr);

				try {
					char[] chbuffer = new char[1024];

					int read = 0;

					while ((read = reader.read(chbuffer)) != -1) {
						buffer.append(String.valueOf(chbuffer, 0, read));

						chbuffer = new char[1024];
					}
				} finally {
					reader.close();
				}
			} finally {
				fr.close();
			}

			return buffer.toString();
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Returns null for a missing file. Each line is trimmed, and blank lines stay as empty
	 * strings, so the list keeps the file's line count and order.
	 */
	public static List<String> readLines(TFile file) {
		try {
			if (!file.exists()) {
				return null;
			}

			List<String> lineList = new ArrayList<String>();
			TFileReader fr = new TFileReader(file);

			try {
				BufferedReader reader = new BufferedReader(fr);

				try {
					String line;

					while ((line = reader.readLine()) != null) {
						lineList.add(line.trim());
					}
				} finally {
					reader.close();
				}
			} finally {
				fr.close();
			}

			return lineList;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Unlike readLines, a missing file gives an empty set and blank lines are dropped. Duplicates
	 * collapse and order is lost, so the lines ' a', 'a' and '' yield just {'a'}.
	 */
	public static Set<String> readLineSet(TFile file) {
		try {
			if (!file.exists()) {
				return new HashSet<String>();
			}

			Set<String> lineSet = new HashSet<String>();

			TFileReader fr = new TFileReader(file);

			try {
				BufferedReader reader = new BufferedReader(fr);

				try {
					String line;

					while ((line = reader.readLine()) != null) {
						if (!"".equals(line.trim())) {
							lineSet.add(line.trim());
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				fr.close();
			}

			return lineSet;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	public static byte[] readBytes(TFile file) {
		try {
			if (!file.exists()) {
				return null;
			}

			// The buffer is sized from file.length(), and readFully must fill it completely or it
			// throws an EOFException.
			byte[] buffer = new byte[(int) file.length()];

			TFileInputStream fis = new TFileInputStream(file);

			try {
				DataInputStream dstream = new DataInputStream(fis);

				try {

					dstream.readFully(buffer);
				} finally {
					dstream.close();
				}
			} finally {
				fis.close();
			}

			return buffer;
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Removes from fileToModify every line that, after trimming, equals a non-blank line of
	 * modifiedLinesFile, then writes the remaining lines back.
	 */
	public static void subtractLines(TFile modifiedLinesFile, TFile fileToModify) {
		try {
			Set<String> removedLines = readLineSet(modifiedLinesFile);
			// An empty removal set, as from a missing or blank-only file, is logged and leaves the
			// target untouched.
			if(removedLines.isEmpty())
			{
				logger.debug("Problem with " + modifiedLinesFile.getCanonicalPath());

				return;
			}

			List<String> currentLines = readLines(fileToModify);

			// A missing or empty target is likewise logged and left as it is.
			if ((currentLines == null) || currentLines.isEmpty()) {
				logger.debug("Problem with " + fileToModify.getCanonicalPath());

				return;
			}

			TFile tmpFile = new TFileWrapper(File.createTempFile("patching-tool", ".properties")).getFile();

			// removeAll drops every occurrence, so target lines [a, b, a] minus {a} leave [b]. The
			// kept lines are written back trimmed, because readLines trimmed them.
			currentLines.removeAll(removedLines);

			// The result is built in a temp file and copied over the target only after it is fully
			// written.
			writeLines(tmpFile, currentLines);

			copyFile(tmpFile, fileToModify);

			tmpFile.deleteOnExit();
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Verifies if both files have the same content. If it is a JAR file, it verifies the Checksum. Otherwise, it runs
	 * an MD5 check.
	 *
	 * @return {@link Boolean#TRUE} if is the same content or {@link Boolean#FALSE} if it is not
	 * @throws Exception
	 */
	@SneakyThrows
	public static boolean isSameContent(TFile file, TFile fileToCompare) {
		// Pairs of jars compare their Checksum manifest header. Any other pair is compared by
		// length and then MD5, with both files read as plain bytes.
		if ((getExtension(file.getName()).equalsIgnoreCase(".jar"))
				&& (getExtension(fileToCompare.getName()).equalsIgnoreCase(".jar"))) {

			int errorCount = 0;

			Map<String,String> manifest1 = null;
			Map<String,String> manifest2 = null;
			try {
				// If JarFile can't open the path directly, the file is copied to a plain temp file
				// and opened again from there. A second failure counts as an error.
				manifest1=getManifestMap(new JarFile(file));
			} catch (Exception e) {
				logger.debug("Error during opening jar file: " + file.getCanonicalPath() + ". Trying again...");
				TFile tmpFile = new TFileWrapper(File.createTempFile("pt-same-1", ".tmp")).getFile();
				copyFile(file.toNonArchiveFile(), tmpFile);
				try {
					manifest1 = getManifestMap(new JarFile(tmpFile.toNonArchiveFile()));
				} catch (Exception retryException) {
					logger.error("Error during matching files. File: " + file.getCanonicalPath(), retryException);
					errorCount++;
				} finally {
					tmpFile.deleteOnExit();
				}
			}

			try {
				manifest2=getManifestMap(new JarFile(fileToCompare));
			} catch (Exception e) {
				logger.debug("Error during opening jar file: " + fileToCompare.getCanonicalPath() + ". Trying again...");
				TFile tmpFile2 = new TFileWrapper(File.createTempFile("pt-same-2", ".tmp")).getFile();
				copyFile(fileToCompare.toNonArchiveFile(), tmpFile2);
				try {
					manifest2 = getManifestMap(new JarFile(tmpFile2.toNonArchiveFile()));
				} catch (Exception retryException2) {
					logger.error("Error during matching files. File: " + fileToCompare.getCanonicalPath(), retryException2);
					errorCount++;
				} finally {
					tmpFile2.deleteOnExit();
				}
			}
				
			// With one unreadable manifest the files count as different, and with two the method
			// throws. With no errors, the checksums decide.
			switch (errorCount) {
				case 1:
					return false;
				case 2:
					throw new Exception("Error when opening both files");
			}
			
			String checksum1 = manifest1.get("Checksum");
			String checksum2 = manifest2.get("Checksum");

			// Two jars without a Checksum header count as the same. If exactly one is missing, or
			// the values differ, the result is false; 'abc' against 'abc' gives true, and 'abc'
			// against none gives false.
			if ((StringUtil.isEmpty(checksum1)) && (StringUtil.isEmpty(checksum2))) {
				return true;
			}

			if ((StringUtil.isEmpty(checksum1)) || (StringUtil.isEmpty(checksum2)) || (!checksum1.equals(checksum2)))
				return false;

			return true;
		}

		// Different lengths return false before any hashing, so neither file has to be read in
		// full.
		if (file.length() != fileToCompare.length()) {
			return false;
		}
		byte[] md5 = computeMd5(file.toNonArchiveFile());
		byte[] md5ToCompare = computeMd5(fileToCompare.toNonArchiveFile());

		return Arrays.equals(md5, md5ToCompare);
	}

	@SneakyThrows
	public static boolean updateToolInfo() {
		// Creates the cache folder under the working directory
		TFile cacheDir = new TFileWrapper(System.getProperty("user.dir") + "/cache").getFile();
		// The cache folder under the working directory must exist or be created; if creation
		// fails, an IOException is thrown.
		if(!cacheDir.exists())
		{
			logger.debug("Cache folder does not exist. \r\n  * Creating: " + cacheDir.getCanonicalPath());
			if(!cacheDir.mkdirs()) {
				throw new IOException("\r\n  *  Not able to create the cache folder: " + cacheDir);
			}
		}

		TFile downloadFile = null;
		try {
			downloadFile = new TFileWrapper(cacheDir.getCanonicalPath() + "/" +
					"patching-tool-info.xml").getFile();
			
			// When a cached copy exists, its modification time is sent as If-Modified-Since, so
			// the server can answer 304 and the download is skipped.
			long ifModifiedSince = -1;
			if (downloadFile.exists()) {
				ifModifiedSince = downloadFile.lastModified();
			}

			String toolInfoUrl = supportUrl + "patching-tool-info.xml";

			URL url = new URL(toolInfoUrl);

			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setIfModifiedSince(ifModifiedSince);

			// The same configured timeout applies to both connecting and reading.
			final int timeoutMillis = ToolConfig.getConnectionTimeout();
			httpCon.setConnectTimeout(timeoutMillis);
			httpCon.setReadTimeout(timeoutMillis);

			int responseCode = httpCon.getResponseCode();
			// On 200, downloadFile opens a second connection to fetch the body. The Last-Modified
			// date is only checked and logged here.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				long lastModified = httpCon.getHeaderFieldDate("Last-Modified", 0);
				if(lastModified==0) {
					logger.debug("Last-Modified field is missing or malformed.");
				}
				downloadFile(toolInfoUrl, downloadFile);
			}
			else if(responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// file is up to date
				logger.debug(downloadFile.getCanonicalPath() + " is up to date.");
			}
			else {
				// Any other status, 407 included, becomes a ConnectException whose message carries
				// the code. The catch block below matches that text.
				throw new ConnectException("Unexpected response code: " + responseCode);
			}
			return true;
		} catch (Exception e) {
			// Timeouts and proxy-authentication failures get extra log hints, and every exception
			// is then rethrown. So true is returned only after a 200 or a 304.
			if (e instanceof SocketTimeoutException) {
				logger.warn("Connection timeout. More than " + ToolConfig.getConnectionTimeout() + "ms elapsed.");
				logger.info(
						"You can specify the connection timeout by setting the 'connection.timeout' property in the Patching Tool configuration");
			} else if ((e instanceof ConnectException) && (e.getMessage().contains("407"))) {
				logger.warn("HTTP Status-Code 407: Proxy Authentication Required.\r\n" +
						"Set the proxy authentication parameters in the Patching Tool configuration");
			}
			throw e;
		}
	}

	/**
	 * Overwrites the file, writing each line as UTF-8 followed by Constants.LINE_SEPARATOR, so a
	 * non-empty list always ends with a separator. An empty list leaves an empty file.
	 */
	public static void writeLines(TFile file, Collection<String> lineList) {
		try {
			TFileOutputStream fos = null;
			try {
				fos = new TFileOutputStream(file);

				for (String line : lineList) {
					fos.write(line.getBytes("UTF-8"));
					fos.write(Constants.LINE_SEPARATOR.getBytes("UTF-8"));
				}

			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	/**
	 * Writes a text to file.
	 *
	 * @param file
	 *            File
	 *
	 * @param text
	 *            Text to write
	 */
	public static void writeText(TFile file, String text) {
		// Overwrites the file without comparing its current content first.
		PatchFiles.writeString(file, text, false, false);
	}

	/**
	 * Writes/appends text to a file.
	 *
	 * @param file
	 *            File
	 *
	 * @param text
	 *            Text to write
	 */
	public static void writeString(TFile file, String text, boolean checkBeforeWrite, boolean append){
		try {
			// creates the parent folders
			if (file.getParent() != null) {
				// Parent folders are created first so the output stream can open a file in a new
				// folder.
				file.getParentFile().mkdirs();
			}

			// With checkBeforeWrite set and the file present, the write is skipped when the whole
			// current content equals text, so the file and its modification time stay unchanged.
			if (checkBeforeWrite && file.exists()) {
				// checks if the file has the same text
				String old = PatchFiles.readText(file);
				if (old.equals(text)) {
					// there is no need to update it
					return;
				}
			}

			// With append true, text is added to the end; with false, the file is truncated first.
			// The text is encoded as UTF-8.
			TFileOutputStream fos = new TFileOutputStream(file, append);

			try {
				Writer writer = new OutputStreamWriter(fos, "UTF-8");

				try {
					writer.write(text);
				} finally {
					// Closing the writer flushes its buffered bytes into fos before fos itself is
					// closed.
					writer.close();
				}
			} finally {
				fos.close();
			}
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	// ____ Private Methods ________________________________________________________________________________________________

	/**
	 * Auxiliary method to recursively list relative file paths.
	 */
	private static void collectRelativePaths(TFile dirFile, String stringPath, List<String> paths) {
		try {
			// Unlike collectFiles, folders here are entered without a symbolic link check.
			for (File file : dirFile.listFiles()) {
				if (file.isDirectory()) {
					collectRelativePaths(new TFileWrapper(file).getFile(), stringPath, paths);
				} else {
					String path = file.getCanonicalPath();

					// The root prefix is cut off by its length, which assumes each file's
					// canonical path starts with the root's canonical path. The rest is then
					// normalized.
					path = StringUtil.normalizePath(path.substring(stringPath.length()));

					paths.add(path);
				}
			}
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}
}
