/*
 * Implements the diff command, which compares two store snapshots of an installation and prints
 * what differs between them. diff validates keyword combinations, resolves the two store names
 * into the static _base and _toCompare fields, and may narrow the comparison to colliding files.
 * It then dispatches either to diffLPEs for the fixed-issue lists or to executeDiff for file
 * contents or file names. Both paths fill the shared static Diff with titled entries, each a list
 * of lines that falls back to a single "  * None found." line, and finish with printDiff.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.Diff;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.DiffType;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.exceptions.ParameterException;
import com.liferay.tools.patching.exceptions.RestrictedKeywordException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.DiffUtil;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SetUtil;
import com.liferay.tools.patching.util.StoreUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * This class encompasses all the operations related to the functionality of
 * the {@code diff} command.
 */
public class DiffAction implements PatchingAction {

	/**
	 * Executes the {@code diff} command
	 */

	public static int diff( Command command) throws Exception {
		// Return codes: 4 for a conflicting keyword combination, 1 when the store names cannot be
		// resolved or a store folder is missing, 2 for collisions on a non-binary product, 3 when
		// the fixed-issues lists cannot be read, and 0 otherwise.
		DiffUtil.initDiffPath();

		// The keyword checks that follow, including validateRestrictedKeywords, test only for
		// these six names.
		command.setReservedKeywords(
			new String[] {
				"full", "collisions", "source", "files", "fixed-issues", "html"
			});

		try {
			validateRestrictedKeywords( command);
		}
		catch( RestrictedKeywordException rke) {
			_log.error( "Inadequate argument(s) for the diff command.");
			_log.info( "Please run 'help diff' command for the usage.");
			return 4;
		}

		try {
			// Argument and folder errors are logged inside the callee, so here any exception is
			// only mapped to code 1.
			_setStoreDirectoriesFromArguments( command);
		}
		catch( Exception e) {
			return 1;
		}

		if( command.isSetKeyword( "collisions") &&
			!command.isSetKeyword( "fixed-issues")) {

			Configuration.failIfNotConfigured();

			Product generalProduct = ProductUtil.getProduct();

			if( !( generalProduct instanceof BinaryProduct)) {
				_log.error(
					"You can only run the 'diff collisions' command on " +
						"binary products.");

				return 2;
			}

			_log.debug( "Verifying changes in colliding files...");

			// A non-null _collidingFiles later restricts all three file sets in executeDiff to
			// these paths.
			_collidingFiles = DiffUtil.getCollisions();
		}

		_log.info( "Comparing patch levels...");

		// fixed-issues compares the two stores' issue lists instead of their files; the
		// IOException caught here includes the FileNotFoundException thrown when either list is
		// absent.
		if( command.isSetKeyword( "fixed-issues")) {
			try {
				diffLPEs();

				return 0;
			}
			catch( IOException ioe) {
				return 3;
			}
		}

		_log.debug( "Verifying changes...");

		// The files keyword selects name-only output; without it the source output with full file
		// diffs is produced.
		executeDiff( command.isSetKeyword( "files"), _collidingFiles);

		return 0;
	}

	public DiffAction() {
		// The shared static Diff is created here, so each construction gives the static diff path
		// a fresh result holder and clears any colliding-file filter left by an earlier run.
		_collidingFiles = null;
		_diff = new Diff();
	}

	@Override
	public int run( Command command) throws Exception {
		return diff( command);
	}

	/**
	 * Executes the {@code diff fixed-issues} command
	 */
	protected static void diffLPEs() throws IOException {
		// Both store roots come from StoreUtil with a null item, and each must contain a
		// fixed-issues.txt file.
		TFile baseFolder =
			new PTFile( StoreUtil.getStorePath( _base, null)).getFile();

		TFile folderToCompare =
			new PTFile( StoreUtil.getStorePath( _toCompare, null)).getFile();

		String baseFixesIssuesFilePath =
			baseFolder + "/" + "fixed-issues.txt";

		String folderToCompareFixesIssuesFilePath =
			folderToCompare + "/" + "fixed-issues.txt";

		TFile baseFixesIssues =
			new PTFile( baseFixesIssuesFilePath).getFile();

		TFile folderToCompareFixesIssues =
			new PTFile( folderToCompareFixesIssuesFilePath).getFile();

		// If either list is missing, nothing is printed and FileNotFoundException is thrown, which
		// diff turns into return code 3.
		if (baseFixesIssues.exists() && folderToCompareFixesIssues.exists()) {
			String baseIssues =
				FileUtil.read( baseFixesIssues).trim();

			String folderToCompareIssues =
				FileUtil.read(folderToCompareFixesIssues).trim();

			// Only the whole file is trimmed, so entries are split on bare commas without trimming
			// each one; an empty file yields a set holding one empty string.
			Set<String> baseIssuesSet =
				new HashSet<>(
					Arrays.asList(
						baseIssues.split( ",")));

			Set<String> folderToCompareIssuesSet =
				new HashSet<String>(
					Arrays.asList(folderToCompareIssues.split(
						",")));

			_diff.setDiffType( DiffType.DIFF_TYPE_FIXED_ISSUES);

			// Three entries are added in this order: issues in _base and not in _toCompare, issues
			// in _toCompare and not in _base, and issues in both. Each side is first passed
			// through getComparableIssues.
			_diff.addDiffEntry(
				_getAsymmetricInfo(_base, _toCompare),
				_getDifference(
					getComparableIssues( baseIssuesSet),
					getComparableIssues( folderToCompareIssuesSet)));

			_diff.addDiffEntry(
				_getAsymmetricInfo(_toCompare, _base),
				_getDifference(
					getComparableIssues( folderToCompareIssuesSet),
					getComparableIssues( baseIssuesSet)));

			StringBundler title = new StringBundler( 5);

			title.append( "LPEs included in both '");
			title.append( _base);
			title.append( "' and '");
			title.append( _toCompare);
			title.append( "': ");

			_diff.addDiffEntry(
				title.toString(),
				_getIntersection(
					getComparableIssues( baseIssuesSet),
					getComparableIssues( folderToCompareIssuesSet)));

			_diff.printDiff();

			return;
		}
		else {
			_log.error( "Unable to load store documentation.");

			throw new FileNotFoundException();
		}
	}

	/**
	 * Executes the {@code diff [files]} and {@code diff [source]} commands
	 */
	protected static void executeDiff(
		boolean files, Set<String> collidingFiles)
		throws IOException
	{
		// Listings are held in TreeSets, so the sets handed to DiffUtil are sorted and free of
		// duplicates.
		String info;

		TFile baseFolder =
			new PTFile( StoreUtil.getStorePath( _base, null)).getFile();

		TFile folderToCompare =
			new PTFile( StoreUtil.getStorePath( _toCompare, null)).getFile();

		String[] baseFolderFiles =
			FileUtil.getFileList( baseFolder);

		String[] compareFolderFiles =
			FileUtil.getFileList( folderToCompare);

		Set<String> baseFilesSet =
			new TreeSet<String>( Arrays.asList( baseFolderFiles));

		Set<String> compareFilesSet =
			new TreeSet<String>( Arrays.asList( compareFolderFiles));

		// Store metadata files are dropped first, so they never show up as modified, added or
		// deleted.
		_removeRestrictedFiles( baseFilesSet, compareFilesSet);

		Set<String> congruentFiles =
			DiffUtil.getCongruentFiles( baseFilesSet, compareFilesSet);

		Set<String> addedFiles =
			DiffUtil.getNewFiles( baseFilesSet, compareFilesSet);

		// The same helper with its arguments swapped gives the files reported as deleted;
		// getDeletedFiles later reads them from the _base store.
		Set<String> deletedFiles =
			DiffUtil.getNewFiles( compareFilesSet, baseFilesSet);

		// For diff collisions, all three sets are cut down to the colliding paths; null means no
		// filter.
		if( collidingFiles != null) {
			congruentFiles.retainAll( collidingFiles);
			addedFiles.retainAll( collidingFiles);
			deletedFiles.retainAll( collidingFiles);
		}

		if( !files) {
			_diff.setDiffType( DiffType.DIFF_TYPE_SOURCE);

			// Arguments are passed as (_toCompare, _base), so with _base "v1" and _toCompare
			// "_current" the heading reads "  * Files modified in '_current' compared to 'v1':".
			info = getInfo( "  * Files modified in ",
				"compared to ", _toCompare, _base);

			_diff.addDiffEntry(
				info, getCongruentFilesDiff(
				congruentFiles, _base, _toCompare));

			// _LR_PREFIX starts the added and deleted headings on a new line, which separates them
			// from the previous section's output.
			info = getInfo( _LR_PREFIX + "Files added in ",
				"compared to ", _toCompare, _base);

			// Added files are shown with their full content, read from the _toCompare store.
			_diff.addDiffEntry(
				info, getNewFiles(
				addedFiles, _toCompare));

			info = getInfo( _LR_PREFIX + "Files deleted in ",
				"compared to ", _toCompare, _base);

			// Deleted files are read from the _base store and passed through DiffUtil.reverseDiff
			// before display.
			_diff.addDiffEntry(
				info, getDeletedFiles(
				deletedFiles, _base));

			_diff.printDiff();

			return;
		}
		else {
			// The files variant lists paths only, but modified files are still detected by diffing
			// each pair.
			_diff.setDiffType( DiffType.DIFF_TYPE_FILES);

			info = getInfo( "  * Files modified in ",
				"compared to ", _toCompare, _base);

			_diff.addDiffEntry(
				info, getModifiedCongruentFileNames(
					congruentFiles, _base, _toCompare));

			info = getInfo( _LR_PREFIX + "Files added in ",
				"compared to ", _toCompare, _base);

			_diff.addDiffEntry(
				info, getNewFileNames(
					addedFiles));

			info = getInfo( _LR_PREFIX + "Files deleted in ",
				"compared to ", _toCompare, _base);

			// Deleted names get the same diff/ prefix and .diff suffix stripping as added names.
			_diff.addDiffEntry(
				info, getNewFileNames(
					deletedFiles));

			_diff.printDiff();

			return;
		}
	}

	/**
	 * Builds the set that is actually compared. It starts from the raw issues, adds DiffUtil's
	 * additional issues, removes its conditional issues, and then removes those
	 * satisfied-condition issues whose text contains '#'. The removals run after the addition, so
	 * an issue that is both added and removed ends up absent.
	 */
	protected static Set<String> getComparableIssues(
		Set<String> issuesSet) {

		Set<String> comparableIssues = new HashSet<String>();

		comparableIssues.addAll( issuesSet);
		comparableIssues.addAll( DiffUtil.getAdditionalIssues( issuesSet));
		comparableIssues.removeAll( DiffUtil.getConditionalIssues( issuesSet));

		comparableIssues.removeAll(
			_getComponentBasedSatisfiedConditionIssues(
				DiffUtil.getSatisfiedConditionIssues( issuesSet)));

		return comparableIssues;
	}

	/**
	 * Returns a header and the diff for every congruent file that differs
	 * between the two stores
	 */
	protected static List<String> getCongruentFilesDiff(
		Set<String> congruentFiles, String base, String toCompare)
	{
		// diffCount only decides whether the placeholder line is needed; a file whose diff is
		// empty contributes nothing.
		int diffCount = 0;

		List<String> files = new ArrayList<String>();

		for( String currentItem : congruentFiles) {
			String file1 = StoreUtil.getStorePath( base, currentItem);

			String file2 = StoreUtil.getStorePath( toCompare, currentItem);

			ByteArrayOutputStream fileDiff =
				DiffUtil.getDiff( file1, file2);

			if( fileDiff.size() > 0) {
				StringBundler sb = new StringBundler( 9);

				// Each differing file yields two list entries. The first is a header such as "diff
				// a/src/x.jsp b/src/x.jsp"; the second is the diff text.
				sb.append( "diff");
				sb.append( " ");
				sb.append( "a");
				sb.append( "/");
				sb.append( currentItem);
				sb.append( " ");
				sb.append( "b");
				sb.append( "/");
				sb.append( currentItem);

				files.add( sb.toString());

				// Every JVM must support UTF-8; if decoding failed anyway, only the header would
				// be kept for that file.
				try {
					files.add(
						fileDiff.toString(
							"UTF-8"));
				}
				catch( UnsupportedEncodingException uee) {
					_log.error( uee, uee);
				}

				diffCount++;
			}
		}

		if( diffCount == 0) {
			files.add( "  * None found.");
		}

		return files;
	}

	protected static List<String> getDeletedFiles(
		Set<String> deletedFiles, String path)
		throws IOException
	{
		List<String> files = new ArrayList<String>();

		// path is a store name; each deleted file is read whole from that store before reversal.
		if( deletedFiles.size() > 0) {
			for( String deletedFile : deletedFiles) {
				TFile file =
					new PTFile( StoreUtil.getStorePath( path, deletedFile)).
						getFile();

				String content = FileUtil.read( file);

				String revDiff = DiffUtil.reverseDiff( content);

				files.add( revDiff);
			}
		}
		else {
			files.add( "  * None found.");
		}

		return files;
	}

	protected static String getInfo(String s1, String s2, String base,
		String toCompare) {

		// Example: s1 "  * Files added in ", s2 "compared to ", base "a" and toCompare "b" give "
		// * Files added in 'a' compared to 'b':"; the ten appends match the capacity.
		StringBundler sb = new StringBundler( 10);

		sb.append( s1);
		sb.append( "'");
		sb.append( base);
		sb.append( "'");
		sb.append( " ");
		sb.append( s2);
		sb.append( "'");
		sb.append( toCompare);
		sb.append( "'");
		sb.append( ":");

		return sb.toString();
	}

	protected static List<String> getModifiedCongruentFileNames(
		Set<String> congruentFiles, String base, String toCompare)
	{
		// Changes are detected the same way as in getCongruentFilesDiff, but only a store-relative
		// name is kept, with the store's layout prefixes removed.
		int diffCount = 0;

		List<String> files = new ArrayList<String>();

		for( String currentItem : congruentFiles) {
			String file1 = StoreUtil.getStorePath( base, currentItem);

			String file2 = StoreUtil.getStorePath( toCompare, currentItem);

			ByteArrayOutputStream fileDiff = DiffUtil.getDiff( file1, file2);

			if( fileDiff.size() > 0) {
				// Entries under diff/ carry a .diff suffix, and both are cut: "diff/a/B.java.diff"
				// becomes "a/B.java" (substring from 5 up to the length minus 5).
				if (currentItem.startsWith(
						"diff/")) {

					currentItem =
						currentItem.substring(
							5,
							currentItem.length() -
								(".diff".length()));
				}
				else if (currentItem.startsWith(
							"src/")) {

					// Entries under src/ lose only the four-character prefix, so "src/a/B.java"
					// becomes "a/B.java".
					currentItem =
						currentItem.substring(
							4);
				}

				files.add(currentItem);

				diffCount++;
			}
		}

		if( diffCount == 0) {
			files.add( "  * None found.");
		}

		return files;
	}

	protected static List<String> getNewFileNames(
		Set<String> files)
	{
		// Only the diff/ prefix and .diff suffix are stripped here; every other path, including
		// src/ ones, is listed unchanged.
		List<String> newFileNames = new ArrayList<String>();

		if( files.size() > 0) {
			for( String file : files) {
				if (file.startsWith("diff/")) {
					file =
						file.substring(
							5,
							(file.length() -
								".diff".length()));
				}

				newFileNames.add(file);
			}
		}
		else {
			newFileNames.add( "  * None found.");
		}

		return newFileNames;
	}

	protected static List<String> getNewFiles(
		Set<String> files, String path)
		throws IOException
	{
		// Each entry is the whole text of one file under the given store; an empty set yields the
		// single placeholder line.
		List<String> newFiles = new ArrayList<>();

		if( files.size() > 0) {
			for( String newfile : files) {
				TFile file =
					new PTFile( StoreUtil.getStorePath( path, newfile)).
						getFile();

				String content = FileUtil.read( file);

				newFiles.add(content);
			}
		}
		else {
			newFiles.add( "  * None found.");
		}

		return newFiles;
	}

	/**
	 * Throws an exception if reserved args conflict using rules
	 */
	protected static void validateRestrictedKeywords(Command command)
		throws RestrictedKeywordException
	{
		// Five pairs are rejected: full with collisions; any two of source, files and
		// fixed-issues; and collisions with fixed-issues. Because && binds tighter than ||, the
		// middle condition is the OR of three pairs.
		if( command.isSetKeyword( "full") &&
			command.isSetKeyword( "collisions")) {

			throw new RestrictedKeywordException();
		}
		else if( command.isSetKeyword( "source") &&
			command.isSetKeyword( "files") ||
			command.isSetKeyword( "files") &&
			command.isSetKeyword( "fixed-issues") ||
			command.isSetKeyword( "source") &&
			command.isSetKeyword( "fixed-issues")) {

			throw new RestrictedKeywordException();
		}
		else if( command.isSetKeyword( "collisions") &&
			command.isSetKeyword( "fixed-issues"))
		{
			throw new RestrictedKeywordException();
		}
	}

	private static String _getAsymmetricInfo(
		String base, String toCompare) {

		// Example: base "a" and toCompare "b" give "LPEs included in 'a' and not in 'b':";
		// diffLPEs calls this once in each direction.
		StringBundler sb = new StringBundler( 12);

		sb.append( "LPEs included in");
		sb.append( " ");
		sb.append( "'");
		sb.append( base);
		sb.append( "'");
		sb.append( " ");
		sb.append( "and not in");
		sb.append( " ");
		sb.append( "'");
		sb.append( toCompare);
		sb.append( "'");
		sb.append( ":");

		return sb.toString();
	}

	private static Set<String>
		_getComponentBasedSatisfiedConditionIssues( Set<String> issuesSet)
	{
		// Keeps only the issues containing '#'; getComparableIssues removes these from the
		// compared set.
		Set<String> satisfiedConditionIssues = new HashSet<String>();

		for( String issue : issuesSet) {
			if( issue.contains( "#")) {
				satisfiedConditionIssues.add( issue);
			}
		}

		return satisfiedConditionIssues;
	}

	private static List<String> _getDifference(
		Set<String> s1, Set<String> s2) {

		// The set result is copied into a list so that a placeholder line can take its place when
		// it is empty.
		List<String> difference = new ArrayList<String>();

		Set<String> asymmetricDifference =
			SetUtil.getAsymmetricDifference( s1, s2);

		for( String issue : asymmetricDifference) {
			difference.add( issue);
		}

		if( difference.size() > 0) {
			return difference;
		}
		else {
			difference.add( "  * None found.");
		}

		return difference;
	}

	private static List<String> _getIntersection(
		Set<String> s1, Set<String> s2) {

		// As with _getDifference, an empty intersection becomes the single placeholder line.
		List<String> matches = new ArrayList<String>();

		Set<String> intersection = SetUtil.getIntersection( s1, s2);

		for( String issue : intersection) {
			matches.add( issue);
		}

		if( matches.size() > 0) {
			return matches;
		}
		else {
			matches.add( "  * None found.");
		}

		return matches;
	}

	private static void _removeRestrictedFiles(
		Set<String> baseFilesSet, Set<String> compareFilesSet)
	{
		// Both sets are changed in place, and only exact name matches are removed.
		String[] reservedFiles = {
			"fixed-issues.txt",
			"patch-names.txt"
		};

		Set<String> reservedFilesSet =
		new HashSet<String>( Arrays.asList( reservedFiles));

		baseFilesSet.removeAll( reservedFilesSet);
		compareFilesSet.removeAll( reservedFilesSet);
	}

	/**
	 * Sets the directory for the two installation directories to compare
	 */
	private static void _setStoreDirectoriesFromArguments(Command command)
		throws Exception
	{
		// With one parameter, the given store is compared against "_current", which is first
		// refreshed by running a "store update _current" command under the same profile.
		String[] arguments = command.getParameters();

		if( arguments.length == 1) {
			_base = arguments[0];

			_toCompare = "_current";

			StoreAction.store(
				new Command(
					new String[] {
						command.getProfile(), "store", "update",
						"_current"
					}), true);

			_validateStoreFolders( _base, _toCompare);
		}
		else if( arguments.length == 2 && !command.isSetKeyword( "collisions")) {
			_base = arguments[0];

			_toCompare = arguments[1];

			_validateStoreFolders( _base, _toCompare);
		}
		else {
			_log.error( "Inadequate argument(s) for the diff command.");
			_log.info( "Please run 'help diff' command for the usage.");

			throw new ParameterException();
		}

		// The store names and the HTML flag are set on the shared Diff only after both folders
		// have been validated.
		_diff.setStoreNames( _base, _toCompare);
		_diff.useHTMLOutput( command.isSetKeyword( "html"));
	}

	private static void _validateStoreFolders(String base, String toCompare)
		throws FileNotFoundException
	{
		// Both checks read the static _base and _toCompare fields, which the caller assigns just
		// before this call.
		if( !FileUtil.folderExists( StoreUtil.getStorePath( _base, null))) {
			_log.error( "Base folder does not exist: " + _base);

			throw new FileNotFoundException();
		}

		if( !FileUtil.folderExists(
			StoreUtil.getStorePath( _toCompare, null)))
		{
			_log.error( "Folder to be compared does not exist: " + _toCompare);

			throw new FileNotFoundException();
		}
	}

	private static final String _LR_PREFIX =
		StringPool.LINE_SEPARATOR.concat( "  * ");

	private static Logger _log = Logger.getLogger( DiffAction.class);

	/**
	 * _base and _toCompare hold the store names of the current run, and _collidingFiles is null
	 * unless diff collisions sets it. All of these fields are static and shared by every method
	 * here.
	 */
	private static String _base;
	private static Set<String> _collidingFiles;
	private static Diff _diff;
	private static String _toCompare;

}
