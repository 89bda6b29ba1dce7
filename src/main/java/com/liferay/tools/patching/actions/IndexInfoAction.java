/*
 * Implements index-info, which prints the index SQL shipped with installable patches. run passes
 * every available patch to logIndexes, which reads the patch's add and remove index scripts and
 * turns removal scripts into drop statements. It then hands the text to _logIndexChanges. That
 * method renders the text twice through applyMaxStringIndexLengthLimitation, once with the MySQL
 * limit and once with the default, and prints one block or two depending on whether the results
 * differ.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * This class is used for handling {@code index-info} commands.
 */
public class IndexInfoAction implements PatchingAction {

	@Override
	public int run( Command command) throws Exception {
		Configuration.failIfNotConfigured();

		_log.debug( "Loading product and patch information...");

		Product product = ProductUtil.getProduct();

		Patch[] patches =
			PatchUtil.getPatchList(
				PatchUtil.getAvailablePatches(
					Configuration.getPatchesFolder(), product));

		OutputUtil.printFile( "content/index-info-header.txt");

		boolean added = false;

		for( Patch patch : patches) {
			// |= evaluates logIndexes for every patch, unlike ||, while still recording whether
			// any patch had index scripts.
			added |= logIndexes( patch);
		}

		if( !added) {
			_log.info(
				"# There were no indexes added by the available patches.");
		}

		return 0;
	}

	protected String applyMaxStringIndexLengthLimitation(
		String template, DBType dbType)
	{
		// Templates mark string columns with [$COLUMN_LENGTH:n$]; text without a marker is
		// returned unchanged.
		if( !template.contains( "[$COLUMN_LENGTH:")) {
			return template;
		}

		int stringIndexMaxLength = getDbStringIndexMaxLength(dbType);

		// The parentheses are escaped because appendReplacement treats a backslash as an escape;
		// with the MySQL limit the replacement renders as "(255)".
		String replacement =
			"\\(" + stringIndexMaxLength + "\\)";

		Matcher matcher = _columnLengthPattern.matcher( template);

		// A negative limit means no prefix length: every marker is deleted, except on Sybase,
		// which still needs the per-marker check below.
		if( stringIndexMaxLength < 0) {
			if( !dbType.equals( DBType.SYBASE)) {
				return matcher.replaceAll( "");
			}
			else {
				replacement = "";
			}
		}

		boolean remove = false;
		StringBuffer sb = new StringBuffer();

		// Example with MySQL: "name[$COLUMN_LENGTH:1000$]" becomes "name(255)", while
		// "name[$COLUMN_LENGTH:75$]" becomes "name". On Sybase, a length above 1250 marks the
		// whole line for blanking instead.
		while( matcher.find()) {
			int length = Integer.valueOf( matcher.group( 1));

			if( dbType.equals( DBType.SYBASE) && (length > _sybaseStringIndexMaxLength)) {
				matcher.appendReplacement( sb, "%%REMOVE%%");
				remove = true;

				continue;
			}

			if( length > stringIndexMaxLength) {
				matcher.appendReplacement( sb, replacement);
			}
			else {
				matcher.appendReplacement( sb, "");
			}
		}

		matcher.appendTail( sb);

		String string = sb.toString();

		// Marked lines are replaced by empty strings rather than removed, so the line count stays
		// the same.
		if( dbType.equals( DBType.SYBASE) && remove) {
			String[] strings =
				StringUtil.split( string, "\n");

			for( int i = 0; i < strings.length; i++) {
				if( strings[i].contains( "%%REMOVE%%")) {
					strings[i] = "";
				}
			}

			return StringUtil.merge( strings, "\n");
		}

		return string;
	}

	protected int getDbStringIndexMaxLength(DBType dbType) {
		// MySQL and MariaDB cap string index columns at 255; every other type gets -1, meaning no
		// length suffix.
		switch ( dbType) {
			case MYSQL:
			case MARIADB:
				return _mysqlStringIndexMaxLength;
			default:
				return _defaultStringIndexMaxLength;
		}
	}

	protected boolean logIndexes(Patch patch) throws IOException {
		// Patches that are not installable are skipped and count as adding no indexes.
		if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
			return false;
		}

		TFile addIndexesSQL =
			patch.getFile( "indexes/add.indexes.sql");

		TFile removeIndexesSQL =
			patch.getFile( "indexes/remove.indexes.sql");

		if( !addIndexesSQL.exists() && !removeIndexesSQL.exists()) {
			return false;
		}

		if( addIndexesSQL.exists()) {
			_log.info( "# " + patch.getName() + " index creation:");

			String indexesAdded = FileUtil.read( addIndexesSQL);

			_logIndexChanges( indexesAdded);
		}

		// A blank line separates the creation and removal sections only when both scripts exist.
		if( addIndexesSQL.exists() && removeIndexesSQL.exists()) {
			_log.info( "");
		}

		if( removeIndexesSQL.exists()) {
			_log.info( "# " +
				patch.getName() +
				" index removal:");

			String indexesRemoved = FileUtil.read( removeIndexesSQL);

			indexesRemoved = replaceCreateWithDrop( indexesRemoved);

			_logIndexChanges( indexesRemoved);
		}

		return true;
	}

	protected String replaceCreateWithDrop( String string) {
		// Example: "create index IX_1 on T (c);" first becomes "drop index IX_1 on T (c);" and
		// then "drop index IX_1;". Both matches are case-sensitive.
		return string.replaceAll( "create ", "drop ").replaceAll(
				" on [^;\n]*", "");
	}
	private void _logIndexChanges( String template) {
		// DB2 shares the default limit with every type except MySQL and MariaDB, so its output
		// covers those other servers.
		String indexesMysql =
			applyMaxStringIndexLengthLimitation(
				template, DBType.MYSQL);

		String indexesOtherDBs =
			applyMaxStringIndexLengthLimitation(
				template, DBType.DB2);

		if( indexesMysql.equals( indexesOtherDBs)) {
			_log.info( indexesMysql);
		}
		else {
			_log.info( "\n# Statements for MySQL and MariaDB:");
			_log.info( indexesMysql);

			_log.info( "\n### ### ### ### ### ### ### ### ### ###");
			_log.info( "# Statements for other supported database servers:");
			_log.info( "### ### ### ### ### ### ### ### ### ###\n");
			_log.info( indexesOtherDBs);
		}
	}

	/**
	 * -1 is the sentinel meaning no string length limit.
	 */
	private static int _defaultStringIndexMaxLength = -1;
	private static Logger _log = Logger.getLogger(IndexInfoAction.class);
	private static int _mysqlStringIndexMaxLength = 255;
	private static int _sybaseStringIndexMaxLength = 1250;
	/**
	 * Group 1 captures the digits of the requested column length.
	 */
	private static final Pattern _columnLengthPattern =
		Pattern.compile( "\\[\\$COLUMN_LENGTH:(\\d+)\\$\\]");

	/**
	 * Each constant carries a lowercase server name, which both getName and toString return.
	 */
	private enum DBType {

		DB2("db2"), HYPERSONIC("hypersonic"), MARIADB("mariadb"), MYSQL("mysql"),
		ORACLE("oracle"), POSTGRESQL("postgresql"), SQLSERVER("sqlserver"),
		SYBASE("sybase");
	
		public String getName() {
			return _name;
		}
	
		@Override
		public String toString() {
			return _name;
		}
	
		private DBType( String name) {
			_name = name;
		}
	
		private final String _name;
	
	}

}
