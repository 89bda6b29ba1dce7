/*
 * Builds and reports diffs for the patching tool. getDiff compares two files with a
 * whitespace-insensitive histogram diff and returns the unified diff text in memory. The set
 * helpers sort "diff/..." and "src/..." path strings into colliding, congruent and new files, and
 * the conditional-fix helpers parse issue strings of the form "family=issue+issue". The
 * save*ToHTML methods render a Diff's entries as HTML tables and hand the page to _saveToHTMLFile.
 * That method writes it into the folder from getDiffPath, which initDiffPath creates when it is
 * missing.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.Diff;
import com.liferay.tools.patching.DiffEntry;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.truevfs.access.TFile;

import org.apache.ecs.html.Body;
import org.apache.ecs.html.H1;
import org.apache.ecs.html.Head;
import org.apache.ecs.html.Html;
import org.apache.ecs.html.Meta;
import org.apache.ecs.html.Style;
import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TH;
import org.apache.ecs.html.THead;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;
import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * General utility class for operations with diffs.
 *
 */
public class DiffUtil {

	/**
	 * Collects the text before the first '=' of each conditional fix that PatchUtil reports as
	 * satisfied by the whole set; for example "F=A+B" adds "F" when its condition holds.
	 */
	public static Set<String> getAdditionalIssues(Set<String> issuesSet){
		Set<String> additionalIssues = new HashSet<String>();

		for (String issue : issuesSet) {
			if (PatchUtil.isConditionalFix(issue) && PatchUtil.isFixConditionSatisfied(issue, issuesSet)) {
				additionalIssues.add(issue.substring(0,issue.indexOf('=')));
			}
		}
		return additionalIssues;
	}

	/**
	 * Picks a row colour from how a diff line starts, testing additions, then removals, then hunk
	 * headers and Javadoc lines, with white as the fallback; a "+++ " header therefore also gets
	 * the addition colour.
	 */
	public static String getBackgroundColor(String value) {
		if (value.startsWith("+")) {
			return "#c6ffb3";	// green
		} else if (value.startsWith("-")) {
			return "#ffcccc";	// red
		} else if (value.startsWith("@") || value.startsWith("  *") || value.startsWith("/**")) {
			return "#e6e6e6";	// grey
		} else {
			return "#ffffff";	// white
		}
	}

	/**
	 * Get the set of colliding files between the specified Product and the source of Liferay.
	 */
	public static Set<String> getCollisions() throws Exception
	{
		// Collisions are looked up only for a BinaryProduct; any other Product type fails here
		// with a ClassCastException.
		Product generalProduct = ProductUtil.getProduct();
		BinaryProduct product =  (BinaryProduct)generalProduct;

		Collision[] collisions = PatchUtil.getCollisions(product);

		Set<String> collidingFiles = new HashSet<String>();

		for (int i = 0; i < collisions.length; i++) {
			Collision collision = collisions[i];

			// Each collision adds two entries keyed by its store path: the diff file
			// "diff/<path>.diff" and the source file "src/<path>".
			String storedPath = StoreUtil.translateToStorePath(collision.getFile());

			// For Liferay 7, or when the store path differs from the collision path, the store
			// path is used as it is; otherwise both entries go under portal-web/docroot/, so
			// "x.jsp" gives "diff/portal-web/docroot/x.jsp.diff" and
			// "src/portal-web/docroot/x.jsp".
			if (product.isLiferay7() ||
				!storedPath.equals(collision.getFile()))
			{
				StringBundler sb = new StringBundler(4);
				sb.append("diff");
				sb.append("/");
				sb.append(storedPath);
				sb.append(".diff");

				collidingFiles.add(sb.toString());

				sb = new StringBundler(3);
				sb.append("src");
				sb.append("/");
				sb.append(storedPath);

				collidingFiles.add(sb.toString());
			}
			else {
				StringBundler sb = new StringBundler(5);
				sb.append("diff");
				sb.append("/");
				sb.append("portal-web/docroot/");
				sb.append(storedPath);
				sb.append(".diff");

				collidingFiles.add(sb.toString());

				sb = new StringBundler(4);
				sb.append("src");
				sb.append("/");
				sb.append("portal-web/docroot/");
				sb.append(storedPath);

				collidingFiles.add(sb.toString());
			}
		}

		return collidingFiles;
	}

	/** Obtains the fix conditions within all fixes included in a Fix Pack
	 * @return Set of Fix conditions family=# */
	public static Set<String> getConditionalIssues(Set<String> issuesSet) {
		// Keeps each issue string whole, including the part after '=', so
		// getSatisfiedConditionIssues can split it later.
		Set<String> conditionalIssues = new HashSet<String>();

		for (String issue : issuesSet) {
			if (PatchUtil.isConditionalFix(issue)) {
				conditionalIssues.add(issue);
			}
		}
		return conditionalIssues;
	}

	/**
	 * Obtains a set containing the files commonly shared between two sets of
	 * files.
	 *
	 * Files in diff are not considered congruent if a source file is present in
	 * order to avoid considering a source file and its diff as congruent
	 * files
	 */
	public static Set<String> getCongruentFiles(
		Set<String> fileSet1, Set<String> fileSet2) {

		Set<String> congruentFiles = SetUtil.getIntersection(fileSet1,
			fileSet2);

		// Entries are removed through this iterator, so the returned set is the pruned
		// intersection.
		Iterator<String> fileIterator = congruentFiles.iterator();
		int lastDiffPos = -1;

		while (fileIterator.hasNext()) {
			String currentItem = fileIterator.next();

			lastDiffPos = currentItem.lastIndexOf(".diff");

			// Only ".diff" entries are removed, so the "src" entries that _hasSourceFile looks up
			// stay in the set for the whole loop. lastDiffPos > 0 rules out names without ".diff"
			// and a name that starts with it.
			if ((lastDiffPos > 0) &&
				_hasSourceFile(currentItem, congruentFiles)) {

				fileIterator.remove();
			}
		}

		return congruentFiles;
	}

	/**
	 * Holds the shared CSS for every HTML report: rows render as blocks, cells keep whitespace so
	 * diff indentation survives, and table bodies scroll once they pass 400px.
	 */
	public static Style getDefaultStyleSettings() {
		Style style = new Style();
		style.addElement("th {display: block ; border-bottom: 2px solid black; background-color: #cccccc}");
		style.addElement("h1 {text-align: center;}");
		style.addElement("tbody {display: block; overflow: auto; max-height: 400px;}");
		style.addElement("table {display: block; table-layout: fixed; width: 55%; margin: auto; margin-bottom: 50px; border-style: solid; border-spacing: 0px;}");
		style.addElement("td {white-space :pre;}");
		style.addElement("tr {display: block;}");
		return style;
	}

	/**
	 * Get a ByteArrayOutputStream containing the differences between two
	 * RawTexts (baseFile and fileToCompare)
	 */
	public static ByteArrayOutputStream getDiff(
		String baseFilePath, String fileToComparePath) {

		// Holds the unified diff text written by DiffFormatter; it stays empty when the two files
		// show no edits.
		ByteArrayOutputStream diffOut = new ByteArrayOutputStream();

		// try-with-resources closes the formatter. An IOException is logged and passed on
		// unchecked, so the caller never takes a partial diff for a match.
		try (DiffFormatter df = new DiffFormatter(diffOut)) {
			RawText baseFile =
				new RawText(new PTFile(baseFilePath).getFile());

			RawText fileToCompare =
				new RawText(new PTFile(fileToComparePath).getFile());

			EditList diffList = new EditList();

			// WS_IGNORE_ALL makes lines that differ only in whitespace compare as equal, so such
			// changes produce no hunks.
			diffList.addAll(
				new HistogramDiff().diff(
					RawTextComparator.WS_IGNORE_ALL, baseFile, fileToCompare));

			df.format(diffList, baseFile, fileToCompare);
		}
		catch (IOException ioe) {
			_log.error(ioe.getMessage());
			_log.debug(ioe, ioe);

			throw new UncheckedIOException(ioe);
		}

		return diffOut;
	}

	/**
	 * Returns the configured folder in Unix form with a trailing "/". When the configured value is
	 * exactly "/", it returns an empty string, so report paths become relative.
	 */
	public static String getDiffPath() {
		StringBundler sb = new StringBundler(2);

		if (!Configuration.getDiffPath().equals("/")) {
			sb.append(Configuration.getDiffPath());
			sb.append("/");
		}

		return StringUtil.pathNormalizeToUnix(sb.toString());
	}

	/**
	 * Obtains new files which are present in the Diff created but not present
	 * in the Source.
	 */
	public static Set<String> getNewFiles(
		Set<String> set1, Set<String> set2) {

		// Takes the entries of set2 that are absent from set1, so argument order matters, then
		// drops the "src" entries. For example, set1 {src/a} and set2 {src/a, diff/b.diff, src/c}
		// give {diff/b.diff}.
		Set<String> newFiles = SetUtil.getAsymmetricDifference(set2, set1);

		Iterator<String> fileIterator = newFiles.iterator();

		while(fileIterator.hasNext()){
			String currentItem = fileIterator.next();

			if (currentItem.startsWith("src")) {
				fileIterator.remove();
			}
		}

		return newFiles;
	}

	/** Obtains the issues for which a condition was satisfied. */
	public static Set<String> getSatisfiedConditionIssues(Set<String> issuesSet) {
		Set<String> additionalIssues = getAdditionalIssues(issuesSet);

		Set<String> conditionalIssues = getConditionalIssues(issuesSet);

		Set<String> satisfiedConditionIssues = new HashSet<String>();

		// Expands each conditional fix whose family was found satisfied into the issues listed
		// after '=', split on '+'; for example "F=A+B" with F satisfied adds "A" and "B".
		for (String conditionalIssue : conditionalIssues) {
			if (additionalIssues.contains(conditionalIssue.substring(0, conditionalIssue.indexOf('=')))) {
				satisfiedConditionIssues.addAll(Arrays.asList(conditionalIssue.substring(conditionalIssue.indexOf("=") + 1).split("\\+")));
			}
		}

		return satisfiedConditionIssues;
	}

	/**
	 * Checks that the specified diff folder exists and creates it if not.
	 */
	public static void initDiffPath() {
		String path = Configuration.getDiffPath();

		TFile folder =
			new PTFile(StringUtil.pathNormalizeToUnix(path)).getFile();

		if (!folder.exists()) {
			_log.debug(
				"Specified diff folder does not exist. \r\n" +
					"  * Creating: " + path);

			// A failed mkdirs is only logged and the method returns normally, so the problem
			// surfaces later, when a report is written into the folder.
			if (!folder.mkdirs()) {
				_log.error(
					"Not able to create the specified diff folder: " + path);
			}
		}
	}

	/**
	 * Prints each entry's title and then its content lines to standard output, in list order.
	 */
	public static void printDiffToConsole(Diff diffObject) {
		List<DiffEntry> diffEntries = diffObject.getDiffEntries();
		for (DiffEntry entry : diffEntries) {
			String diffName = entry.getTitle();
			List<String> diffContent = entry.getContent();
			System.out.println(diffName);
			for (String content : diffContent) {
				System.out.println(content);
			}
		}
	}

	/**
	 * Swaps '+' and '-' at the start of changed lines, whatever text follows the marker. The
	 * "+++ " and "--- " file headers keep their markers.
	 */
	public static String reverseDiff(String string) {
		StringBuilder revDiff = new StringBuilder(string);

		Pattern pattern = Pattern.compile("^(?!\\+\\+\\+ |--- )[+-]", Pattern.MULTILINE);

		Matcher matcher = pattern.matcher(revDiff);

		// Each match is one character that is replaced in place, so the builder's length never
		// changes and the matcher can keep scanning it.
		while (matcher.find()) {
			if (revDiff.charAt(matcher.start()) == '+') {
				revDiff.setCharAt(matcher.start(), '-');
			}
			else {
				revDiff.setCharAt(matcher.start(), '+');
			}
		}

		return revDiff.toString();
	}

	/**
	 * Each entry becomes an H1 title plus a table with one single-cell row per content line, with
	 * no call to HTMLUtil.escape and no background colours.
	 */
	public static void saveFileDiffToHTML(Diff diffObject) {
		Html html = new Html();
		Head head = new Head();
		Body body = new Body();
		TBody tBody = null;
		head.addElement(new Meta().addAttribute("charset","UTF-8"));
		html.addElement(head);
		html.addElement(getDefaultStyleSettings());

		List<DiffEntry> diffEntries = diffObject.getDiffEntries();
		for (DiffEntry entry : diffEntries) {
			String sectionHeader = entry.getTitle();
			List<String> tableContent = entry.getContent();
			H1 heading = new H1();
			heading.addElement(sectionHeader);
			body.addElement(heading);
			Table table = new Table();
			tBody = new TBody();
			for (String line : tableContent) {
				TD cell = new TD(line);
				TR row = new TR(cell);
				tBody.addElement(row);
			}
			table.addElement(tBody);
			body.addElement(table);
		}
		html.addElement(body);
		_saveToHTMLFile(html.toString(), diffObject);
	}

	public static void saveLPEDiffToHTML(Diff diffObject) {
		Html html = new Html();
		Head head = new Head();
		Body body = new Body();
		Table table = null;
		head.addElement(new Meta().addAttribute("charset","UTF-8"));
		html.addElement(head);
		html.addElement(getDefaultStyleSettings());

		List<DiffEntry> diffEntries = diffObject.getDiffEntries();
		for (DiffEntry entry : diffEntries) {
			String sectionHeader = entry.getTitle();
			List<String> tableContent = entry.getContent();
			H1 heading = new H1();
			heading.addElement(sectionHeader);
			body.addElement(heading);
			table = new Table();
			TBody tBody = new TBody();
			String lpeRow = "";
			int count = 0;
			// Groups the entries into rows of 13 comma separated values
			for (String data : tableContent) {
				// count is the number of values read so far. When it reaches a multiple of 13, the
				// current row is emitted and the new value starts the next row. With 27 values,
				// the rows hold values 1-13, 14-26 and 27.
				if ((count > 0) && (count % 13 == 0)) {
					TD cell = new TD(lpeRow);
					TR row = new TR(cell);
					tBody.addElement(row);
					count++;
					lpeRow = data;
				}
				else if (count == 0) {
					lpeRow = data;
					count++;
				}
				else{
					lpeRow = lpeRow.concat("," + data);
					count++;
				}
			}
			// Emits the last, possibly partial row; an entry with no content adds no row.
			if (!lpeRow.equals("")) {
				TD cell = new TD(lpeRow);
				TR row = new TR(cell);
				tBody.addElement(row);
			}
			table.addElement(tBody);
			body.addElement(table);
		}
		html.addElement(body);
		_saveToHTMLFile(html.toString(), diffObject);
	}

	/**
	 * Each content item may hold several lines: it is escaped, split on newlines, and drawn into a
	 * table whose rows are coloured by getBackgroundColor.
	 */
	public static void saveSrcDiffToHTML(Diff diffObject) {
		Html html = new Html();
		Head head = new Head();
		Body body = new Body();
		Table table = null;
		TBody tBody = null;
		head.addElement(new Meta().addAttribute("charset","UTF-8"));
		html.addElement(head);
		html.addElement(getDefaultStyleSettings());

		List<DiffEntry> diffEntries = diffObject.getDiffEntries();
		for (DiffEntry entry : diffEntries) {
			String sectionHeader = entry.getTitle();
			List<String> tableContent = entry.getContent();
			H1 heading = new H1(sectionHeader);
			body.addElement(heading);
			for (String line : tableContent) {
				String escapedLine = HTMLUtil.escape(line);
				String[] diffLines = escapedLine.split("\n");
				// A first line that starts with "diff" or contains "None" begins a fresh table and
				// body.
				if (diffLines[0].startsWith("diff") || diffLines[0].contains("None")) {
					table = new Table();
					tBody = new TBody();
				}
				for (int i = 0; i < diffLines.length; i++) {
					// A first line containing "diff" becomes the table header showing the text
					// after " b/", so "diff --git a/x b/x" shows "x".
					if ((i == 0) && (diffLines[0].contains("diff"))) {
						String[] s = diffLines[0].split(" b/");
						THead tHead = new THead();
						TH th = new TH(s[1]);
						tHead.addElement(th);
						table.addElement(tHead);
					}
					else {
						TD cell = new TD(diffLines[i]);
						cell.setBgColor(getBackgroundColor(diffLines[i]));
						TR row = new TR(cell);
						tBody.addElement(row);
					}
				}
				table.addElement(tBody);
				body.addElement(table);
			}
		}
		html.addElement(body);
		_saveToHTMLFile(html.toString(), diffObject);
	}

	/**
	 * Checks whether the src copy of the passed diff file is in the set.
	 */
	private static boolean _hasSourceFile(String file, Set<String> filesSet) {
		// Drops the trailing ".diff" and replaces the first "diff" with "src", so
		// "diff/a/b.jsp.diff" gives "src/a/b.jsp". replaceFirst takes a regex, but "diff" contains
		// no special characters.
		String diffExtension = ".diff";

		String fileInSrcForm =
			file.substring(0, file.length() - diffExtension.length());

		fileInSrcForm = fileInSrcForm.replaceFirst("diff", "src");

		if (filesSet.contains(fileInSrcForm)) {
			return true;
		}

		return false;
	}

	/**
	 * Names the report <base>-<compare>-<type>-diff.html and puts an HTML5 doctype before the
	 * page.
	 */
	private static void _saveToHTMLFile(String htmlData, Diff diffObject) {
		StringBundler path = new StringBundler(8);
		// getDiffPath ends the diff path with a separator, so the report goes inside the folder.
		path.append(getDiffPath());
		path.append(diffObject.getBaseStoreName());
		path.append("-");
		path.append(diffObject.getCompareStoreName());
		path.append("-");
		path.append(diffObject.getDiffType().getName());
		path.append("-");
		path.append("diff.html");

		StringBundler content = new StringBundler(3);
		content.append("<!DOCTYPE html>");
		content.append("\n");
		content.append(htmlData);

		TFile file = new TFile(path.toString());

		try {
			FileUtil.createNewFile(file.getCanOrAbsPath());
			FileUtil.write(file, content.toString());

			_log.info("Diff file created: " + file.getCanOrAbsPath());
		}
		catch (IOException ioe) {
			// Any IOException from creating or writing the file is logged and not rethrown, so the
			// save methods return normally.
			_log.error("File " + file.getCanOrAbsPath() + " already exists.");
		}
	}

	private static Logger _log = Logger.getLogger(DiffUtil.class);

}
