/*
 * Gathers static helpers for files and archives: reading and writing text, copying files or
 * entries inside a .zip, deleting trees, checking jar manifests, validating zip archives and
 * listing folder contents. Most methods pass an IOException on unchecked through _rethrow, so
 * callers get the original exception without declaring it. revertNative takes the longest path: it
 * backs the outer .lpkg up to a "_safe" file, then streams the installed archive through
 * _copyZipFileStream to rebuild that package, restoring it from the backup if anything fails.
 * Apart from a logger and the compiled folder-name pattern, no state is shared.
 */
package com.liferay.tools.patching.util;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;

import com.liferay.tools.patching.constants.StringPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class FileUtil {
    private static Logger _log = Logger.getLogger(FileUtil.class);
    /**
     * Accepts a single folder name. It rejects Windows reserved device names such as CON, AUX,
     * COM1 or LPT9, with or without an extension, and matches them in any case. It also rejects
     * the characters < > : " / \ | ? * and control characters anywhere, and a trailing space or
     * dot. The final class needs at least one character, so an empty name fails. COMMENTS mode
     * ignores unescaped whitespace, which is why the space is written escaped. For example
     * "aux.txt" and "logs." fail while "my logs" passes.
     */
    private static final Pattern _dirNamePattern = Pattern.compile(
            "^(?!(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\.[^.]*)?$)[^<>:\"/\\\\|?*\\x00-\\x1F]*[^<>:\"/\\" +
                    "\\|?*\\x00-\\x1F\\ .]$",
            Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);

    /**
     * A null or empty string returns before anything is created, so no empty file appears. A
     * missing file is created with its parent folders first, then the text is appended as UTF-8
     * through write with append set.
     */
    public static void appendStringToFile(String s, File file) throws IOException {
        if(s == null || s.equals("")){
            return;
        }
        if (!file.exists()) {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            file.createNewFile();
        }
        write(file, s, false, true);
    }

    public static void appendStringToFile(String s, String path) throws IOException{
        appendStringToFile(s, new File(path));
    }

    /**
     * For a path that does not exist yet, the answer is whether the nearest existing ancestor
     * folder is writable, that is, whether the file could be created there. If no ancestor exists,
     * the lookup throws.
     */
    public static boolean canWrite(File file) {
        if (!file.exists()) {
            file = getFirstExistingAncestor(file);
        }

        return file.canWrite();
    }

    /**
     * Null entries are skipped and IOExceptions on close are dropped, so every later closeable is
     * still closed after one fails.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            }
            catch (IOException ioe) {
            }
        }
    }

    /**
     * The source may name an entry inside a zip archive, as in "/tmp/p.zip/lib/a.jar". The text up
     * to the last ".zip" plus separator is opened as the archive, and "lib/a.jar" is matched
     * against each entry name with '/' turned into the platform separator. Otherwise the source
     * must be a plain existing file. IOExceptions leave unchecked through _rethrow, and the
     * archive is closed in the finally block.
     */
    public static void copy(File source, File destination) {
        ZipFile zip = null;
        try {
            if (!destination.exists()) {
                // Parent folders are created only when the destination is missing; an existing
                // destination is overwritten.
                destination.getParentFile().mkdirs();
            }

            String path = source.getPath();

            InputStream is = null;

            // File is in a zip archive
            if (path.contains(".zip" + File.separator)) {
                int prefixNameEnd = path.lastIndexOf(".zip" + File.separator);
                String prefixName = path.substring(0, prefixNameEnd + 5);
                try {
                    zip = new ZipFile(prefixName);
                }
                catch (IOException e) {
                    _log.error("Cannot access .zip file: " + source.getPath() + ": " + e);
                    throw e;
                }
                String name = path.substring(prefixNameEnd + 5);
                Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry e = zipEntries.nextElement();
                    // The scan does not stop on a match, so with duplicate names the last matching
                    // entry is copied.
                    if (name.equals(e.getName().replace('/', File.separatorChar))) {
                        is = zip.getInputStream(e);
                    }
                }
            } else {
                if (source.exists()) {
                    is = new FileInputStream(source);
                }
            }

            // Reached with no stream when a plain source is missing or no archive entry matched
            // the name.
            if (is == null) {
                throw new IOException("Unable to access " + path);
            }

            try (BufferedInputStream bis = new BufferedInputStream(is);
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destination))) {
                byte[] buffer = new byte[1024];
                for (int i = 0; (i = bis.read(buffer)) != -1; ) {
                    bos.write(buffer, 0, i);
                }
                // The copy keeps the source's modification time, set after the last bytes are
                // flushed.
                bos.flush();
                destination.setLastModified(source.lastModified());
            }
            catch (IOException e) {
                _log.error(e);
                _log.debug(e, e);
                throw e;
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
        finally {
            closeQuietly(zip);
        }
    }

    /**
     * Copies until the end of the stream. Neither stream is closed or flushed, so the caller owns
     * both.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        int len;
        byte[] buffer = new byte[1024];
        while ((len = is.read(buffer)) > 0) {
            os.write(buffer, 0, len);
        }
    }

    /**
     * A missing file is ignored. Any failure, such as a non-empty directory, is logged at debug
     * level and surfaces as an IOException wrapping the cause, thrown unchecked.
     */
    public static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            try {
                Files.delete(Paths.get(file.getPath()));
            } catch (Exception e) {
                _log.debug("Cannot delete " + file.getCanonicalPath() + " " + e);
                throw new IOException(e);
            }
        } catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Deletes depth-first and returns true when the path is gone, including when it never existed.
     * Because of the short-circuit &&, once one child fails the remaining siblings are not tried
     * and the folder itself is kept, so the result is false.
     */
    public static boolean deleteRecursively(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return true;
        }

        boolean deleted = true;

        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                deleted = deleted && deleteRecursively(f.getPath());
            }
        }

        if (deleted && dir.delete()) {
            return true;
        }

        return false;
    }

    public static boolean folderExists(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        return true;
    }

    /**
     * The DigestInputStream feeds every byte it reads into the SHA-256 digest, so draining the
     * stream is all that is needed before digest() yields the 32-byte hash. The stream is closed
     * afterwards. Null is returned only when SHA-256 is unavailable; read errors are thrown
     * unchecked.
     */
    public static byte[] getChecksum(InputStream inputStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream dis = new DigestInputStream(inputStream, digest)) {
                final byte[] buff = new byte[1024];

                while (dis.read(buff) > 0) {
                    // Empty loop to consume all bytes
                }

                return digest.digest();
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            _log.error(nsae, nsae);
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }

        return null;
    }

    /**
     * Returns the text from the last dot, dot included, or an empty string for null or no dot. For
     * example, "a.tar.gz" gives ".gz", and "dir.v2/file" gives ".v2/file" because a dot anywhere
     * in the path counts.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int x = name.lastIndexOf(".");
        if (x != -1) {
            return name.substring(x);
        }
        return "";
    }

    /**
     * Starts from the parent of the absolute path, so even an existing file is never returned
     * itself, only a folder above it. If the walk reaches the root without finding an existing
     * folder, a FileNotFoundException is thrown unchecked.
     */
    public static File getFirstExistingAncestor(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();

            while (!parent.exists()) {
                if (parent.getParentFile() == null) {
                    _log.debug("There is no further parent for " + parent.getCanonicalPath());
                    throw new FileNotFoundException("Cannot find existing parent for " + file.getCanonicalPath());
                }
                parent = parent.getParentFile();
            }

            return parent;
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Copies the manifest's main attributes into a map keyed by the attribute names as strings;
     * per-entry sections are left out. The jar is not closed here.
     */
    public static Map<String, String> getManifestMap(JarFile jarFile) {
        Map<String, String> map = new HashMap<>();

        try {
            Manifest m = jarFile.getManifest();
            Attributes attributes = m.getMainAttributes();
            for (Object key : attributes.keySet()) {
                Object value = attributes.get(key);
                if (value != null) {
                    map.put(key.toString(), value.toString());
                }
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }

        return map;
    }

    /**
     * Returns the main attributes only for a .jar whose Bundle-SymbolicName has a first non-null
     * name. An unreadable jar, or one without a manifest, yields null.
     */
    public static Attributes getModuleAttributes(File file) {
        // Only the name's extension is checked at this point; the content is checked afterwards by
        // opening the file as a jar.
        if (!isJarFile(file)) {
            return null;
        }

        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            Manifest m = jarFile.getManifest();

            if (m == null) {
                return null;
            }

            Attributes attributes = m.getMainAttributes();
            Parameters header = OSGiHeader.parseHeader(attributes.getValue("Bundle-SymbolicName"));
            Set<String> keys = header.keySet();
            if (!keys.iterator().hasNext()) {
                return null;
            }

            String bundleId = keys.iterator().next();
            if (!StringUtil.isNull(bundleId)) {
                return attributes;
            }

        } catch (IOException e) {
            _log.debug("Cannot read manifest file: " + file.getPath());
        } finally {
            // The jar is closed on every path, including when attributes are returned.
            closeQuietly(jarFile);
        }

        return null;
    }

    /**
     * True only for a folder whose whole subtree holds folders and nothing else; a regular file
     * anywhere, or a non-folder passed in, gives false. For example, a/ holding just an empty b/
     * gives true, while a/ holding b/x.txt gives false. A folder whose listing fails throws an
     * IOException.
     */
    public static boolean isEmptyDirectoryTree(File folder) throws IOException {
        if ( ! folder.isDirectory()) {
            return false;
        }

        File[] children = folder.listFiles();

        if (children == null) {
            throw new IOException("Cannot access " + folder.getCanonicalPath());
        }

        for (File child : children) {
            if ( ! isEmptyDirectoryTree(child) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lowercasing first makes the match case-insensitive, so "LIB.JAR" counts as a jar.
     */
    public static boolean isJarFile(File file) {
        String extension = getExtension(file.getPath().toLowerCase());
        return extension.equals(".jar");
    }

    /**
     * Symbolic links to folders are not plain folders, so listFiles records them as entries rather
     * than following them.
     */
    public static boolean isPlainDir(File f){
        if(f.isDirectory() && !Files.isSymbolicLink(f.toPath())){
            return true;
        }
        return false;
    }

    /**
     * Opening the ZipFile reads the central directory, while the ZipInputStream walks the local
     * entry headers in order. Each streamed entry is then looked up in the ZipFile by opening and
     * closing its stream. An archive with no entries, or any exception on the way, counts as
     * invalid and is logged at debug level.
     */
    public static boolean isValidFile(File file) {
        try (ZipFile zipFile = new ZipFile(file);
             ZipInputStream zis = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            zipFile.size();

            ZipEntry e = zis.getNextEntry();

            if (e == null) {
                _log.debug("The patch " + file + " is corrupt, consider removing it.");
                return false;
            }

            while (e != null) {
                InputStream is = zipFile.getInputStream(e);
                is.close();
                e = zis.getNextEntry();
            }

            return true;
        }
        catch (Exception e) {
            _log.debug("The patch " + file + " is corrupt, consider removing it.");
            return false;
        }
    }

    /**
     * The whole string must match the folder-name pattern, not just a part of it.
     */
    public static boolean isValidFolderName(String folder) {
        Matcher matcher = _dirNamePattern.matcher(folder);

        return matcher.matches();
    }

    /**
     * Adds every file below the folder to the collection as File objects, descending into plain
     * folders by absolute path. Symbolic links to folders are added as entries. A missing or
     * unreadable folder adds nothing.
     */
    public static void listFiles(Collection patches, String folder){
        File bundleDir = new File(folder);
        File[] bundleFiles = bundleDir.listFiles();
        if(bundleFiles==null){
            return;
        }
        for (File f: bundleFiles){
            if(isPlainDir(f)){
                listFiles(patches, f.getAbsolutePath());
            }
            else{
                patches.add(f);
            }
        }
    }

    public static void printFile(String templateName) {
        printFile(templateName, FileUtil.class.getClassLoader());
    }

    /**
     * Loads the named resource from the class loader, decodes it as UTF-8 and prints it line by
     * line to standard output.
     */
    public static void printFile(String templateName, ClassLoader classLoader) {
        URL url = classLoader.getResource(templateName);
        try (BufferedReader br = new BufferedReader(new InputStreamReader((InputStream)url.getContent(), "UTF-8"))) {
            String line = null;
            while((line = br.readLine())!=null){
                System.out.println(line);
            }
        } catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Returns null for a missing file. FileReader decodes with the platform default charset, while
     * the write methods encode as UTF-8.
     */
    public static String read(File file) {
        if (!file.exists()) {
            return null;
        }

        try (FileReader fileReader = new FileReader(file)) {
            return read(fileReader);
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Closing the reader also closes the given stream. Bytes are decoded with the platform default
     * charset.
     */
    public static String read(InputStream is) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(is)) {
            return read(inputStreamReader);
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Reads in 1024-char chunks and appends only the numRead chars actually filled each time. The
     * reader is closed through the BufferedReader when done.
     */
    public static String read(Reader reader) {
        StringBuffer buffer = new StringBuffer(100);
        char[] chars = new char[1024];
        int numRead = 0;
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            while ((numRead = bufferedReader.read(chars)) != -1) {
                buffer.append(String.valueOf(chars, 0, numRead));
                chars = new char[1024];
            }

            return buffer.toString();
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    /**
     * Buffers the whole entry in memory. Unlike most methods here, an IOException is wrapped in a
     * RuntimeException rather than thrown as itself.
     */
    public static byte[] readIntoByteArray(ZipFile zipFile, ZipEntry zipEntry) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing file gives null, not an empty list. Every line is trimmed and blank lines are kept
     * as empty strings, so line positions stay intact.
     */
    public static List readIntoList(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }

        List data = new ArrayList();

        try (FileReader fileReader = new FileReader(file)) {
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    data.add(line.trim());
                }
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }

        return data;
    }

    /**
     * A missing file gives an empty set. Lines are trimmed, blank lines are dropped and duplicates
     * collapse into one, so order and counts are lost.
     */
    public static Set readIntoSet(File file) {
        if (!file.exists()) {
            return new HashSet();
        }

        Set data = new HashSet();

        try (FileReader fileReader = new FileReader(file)) {
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (!"".equals(line.trim())) {
                        data.add(line.trim());
                    }
                }
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }

        return data;
    }

    /**
     * Entry names must match exactly, such as "META-INF/x.properties" with no leading slash; with
     * duplicate names the last one read wins. A missing entry or property raises an Exception that
     * _rethrow passes on unchecked.
     */
    public static String readPropertyFromJar(JarFile jarFile, String searchEntryName, String property) {
        try {
            Properties properties = null;
            Enumeration<JarEntry> entries = jarFile.entries();
            while(entries.hasMoreElements()){
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if(entryName.equals(searchEntryName)){
                    properties = PropertiesUtil.readProperties(jarFile.getInputStream(entry));
                }
            }
            if(properties==null){
                throw new Exception("Failed to process property file: "+ searchEntryName);
            }
            if(properties.getProperty(property)==null){
                throw new Exception("Cannot found property value of " + property);
            }
            return properties.getProperty(property);
        }
        catch (Exception ex) {
            throw _rethrow(ex);
        }
    }


    /**
     * Reverts one file. When the install path lies inside a .zip or .lpkg and the revert target
     * lies inside an .lpkg, the outer .lpkg is rebuilt with the entry replaced; otherwise the file
     * is copied as is. Paths are split on a literal '/', not the platform separator.
     */
    public static void revertNative(File installFile, File revertFile) {
        try {
            String installPath = installFile.getPath();
            String revertPath = revertFile.getPath();

            if ((installPath.contains(".zip/") || installPath.contains(".lpkg/")) && revertPath.contains(".lpkg/")) {
                // Take install "/h/p.zip/osgi/A.lpkg/b.jar": it gives prefixName "/h/p.zip/" and
                // entryName "osgi/A.lpkg/b.jar". Revert "/r/osgi/A.lpkg/b.jar" gives
                // outerLpkgFilePath "/r/osgi/A.lpkg". A ".zip/" in the install path is used ahead
                // of ".lpkg/".
                int prefixNameEnd = -1;
                if(installPath.contains(".zip/")) {
                    prefixNameEnd = installPath.indexOf(".zip/");
                }else {
                    prefixNameEnd = installPath.indexOf(".lpkg/");
                }
                String prefixName = installPath.substring(0, prefixNameEnd + (installPath.contains(".zip/")?5:6));
                String entryName = installPath.substring(prefixNameEnd + (installPath.contains(".zip/")?5:6));
                String outerLpkgFilePath = revertPath.substring(0, revertPath.indexOf(".lpkg/") + 5);
                File rootPatchFile = new File(outerLpkgFilePath);
                File tempPatchFile = new File(outerLpkgFilePath + "_safe");

                // The outer package is copied to the "_safe" file first. Opening a
                // FileOutputStream on the original path below truncates it, and _copyZipFileStream
                // reads the untouched entries from this copy. On a failure the package is restored
                // from it.
                FileUtil.copy(rootPatchFile, tempPatchFile);

                // open the original file
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outerLpkgFilePath));

                // The install archive is streamed from prefixName, the archive file itself.
                // Because _rethrow keeps the real exception type, an IOException raised in
                // _copyZipFileStream still reaches this catch, which restores the package from the
                // backup and removes the backup.
                try (InputStream zis = Files.newInputStream(Paths.get(prefixName))) {
                    _copyZipFileStream(zis, tempPatchFile, entryName, zos);
                } catch (IOException e) {
                    _log.error(e);
                    _log.debug(e, e);
                    closeQuietly(zos);
                    FileUtil.copy(tempPatchFile, rootPatchFile);
                    FileUtil.delete(tempPatchFile);
                    throw e;
                }
                // The new package is complete only once the ZipOutputStream writes its central
                // directory on close, and the backup is removed after that.
                zos.close();
                FileUtil.delete(tempPatchFile);
            } else {
                FileUtil.copy(installFile, revertFile);
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }

    }

    /**
     * Writes each item, which must be a String, as UTF-8 followed by the line separator, including
     * after the last line. The file is overwritten, not appended to.
     */
    public static void write(File file, Collection lines) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            for (Object item : lines) {
                fileOutputStream.write(((String)item).getBytes("UTF-8"));
                fileOutputStream.write(StringPool.LINE_SEPARATOR.getBytes("UTF-8"));
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }

    public static void write(File file, String content) {
        write(file, content, false);
    }

    public static void write(File file, String content, boolean checkContentEquality) {
        write(file, content, checkContentEquality, false);
    }

    /**
     * Parent folders are created first. With checkContentEquality, the write is skipped when the
     * file already holds exactly this text as read back through read(File). This holds even when
     * appending, so appending "x" to a file containing just "x" writes nothing.
     */
    public static void write(File file, String content, boolean checkContentEquality, boolean append) {
        if (file.getParent() != null) {
            File parent = new File(file.getParent());
            parent.mkdirs();
        }

        if (checkContentEquality) {
            if (file.exists()) {
                String oldContent = read(file);

                if (oldContent.equals(content)) {
                    return;
                }
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, append)) {
            try (Writer writer = new OutputStreamWriter(fileOutputStream, "UTF-8")) {
                writer.write(content);
            }
        }
        catch (IOException ioe) {
            throw _rethrow(ioe);
        }
    }


    /**
     * Walks the install archive's stream looking for the path in entryName, one nesting level at a
     * time, and writes the rebuilt package to outputStream.
     */
    private static void _copyZipFileStream(InputStream is, File fileToReplace, String entryName,
                                           ZipOutputStream outputStream) {
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // An entry name that is part of entryName lies on the way to the target. For
                // entryName "osgi/A.lpkg/b.jar", the entry "osgi/A.lpkg" ends in .lpkg, so the
                // method recurses into that entry's bytes. Inside it, the entry "b.jar" ends the
                // path and triggers the rebuild.
                if (entryName.contains(e.getName())) {
                    if (entryName.endsWith(e.getName()) && !entryName.endsWith(".lpkg")) {
                        // The rebuild copies every entry from the backup package except the one
                        // being replaced and any whose name contains "hotfix-". It then writes the
                        // replacement from the install stream. A failing entry copy is logged and
                        // the loop moves on.
                        ZipFile zipFile = new ZipFile(fileToReplace.getPath());
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            if (e.getName().equals(entry.getName())) {
                                continue;
                            }
                            if (!entry.getName().contains("hotfix-")) {
                                ZipEntry outputEntry = new ZipEntry(entry.getName());
                                try {
                                    outputStream.putNextEntry(outputEntry);
                                    FileUtil.copy(zipFile.getInputStream(outputEntry), outputStream);
                                    outputStream.closeEntry();
                                } catch (IOException err) {
                                    _log.error(err, err);
                                }
                            }
                        }
                        zipFile.close();

                        ZipEntry outputEntry = new ZipEntry(e.getName());
                        _log.debug("copying " + outputEntry.getName() + " to " + entryName);
                        outputStream.putNextEntry(outputEntry);
                        FileUtil.copy(zis, outputStream);
                        outputStream.closeEntry();
                    }
                    if (e.getName().endsWith(".lpkg")) {
                        // A new ZipInputStream over the current entry reads the nested package's
                        // entries. entryName stays unchanged, since matching uses contains and
                        // endsWith.
                        _copyZipFileStream(zis, fileToReplace, entryName, outputStream);
                    }
                }
            }
        } catch (IOException err) {
            // Read errors are logged and passed on, so the caller restores the package.
            _log.error("error reading zip file stream", err);
            throw _rethrow(err);
        }
    }

    // Throws the given exception unchecked, so callers need not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException _rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original exception is
        // thrown with its own type. The RuntimeException return type only lets callers write throw
        // _rethrow(e) so the compiler sees the branch end; the method never returns.
        throw (T) throwable;
    }
}
