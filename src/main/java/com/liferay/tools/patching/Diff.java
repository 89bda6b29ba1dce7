/*
 * Collects titled lists of lines that compare two named stores, and on printDiff passes itself to
 * DiffUtil. Output goes either to the console or to an HTML file, and the diff type picks which
 * HTML writer runs. Callers set the type, store names and output mode before calling printDiff.
 * Entries keep the order they were added in, and getDiffEntries returns the internal list itself.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.DiffType;
import com.liferay.tools.patching.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Diff 
{

	/**
	 * Store names start empty rather than null, so the getters return null only if setStoreNames
	 * is given null.
	 */
	public Diff()
	{
		_base = "";
		_toCompare = "";
	}
	public void addDiffEntry( String title, List<String> content )
	{
		_diffEntries.add( new DiffEntry(title,content) );
	}

	public String getBaseStoreName() 
	{
		return _base;
	}

	public String getCompareStoreName() {
		return _toCompare;
	}

	public List<DiffEntry> getDiffEntries() 
			{
		return _diffEntries;
			}

	public DiffType getDiffType()
	{
		return _diffType;
	}

	public void printDiff()
	{
		// If the type was never set it is null, and switching on a null enum throws
		// NullPointerException instead of reaching the default branch.
		switch (_diffType)
		{
		case DIFF_TYPE_FIXED_ISSUES:
			printLPEDiff();
			break;
		case DIFF_TYPE_FILES:
			printFileDiff();
			break;
		case DIFF_TYPE_SOURCE:
			printSrcDiff();
			break;
		default:
			_log.error("Invalid Diff type!");
		}
	}

	public void setDiffType(DiffType diffType)
	{
		_diffType=diffType;
	}
	public void setStoreNames(String base, String toCompare) 
	{
		_base=base;
		_toCompare=toCompare;
	}
	public void useHTMLOutput(boolean outputHTML)
	{
		_isHTMLOutputSet=outputHTML;
	}
	protected void printFileDiff()
	{
		if(_isHTMLOutputSet)
			DiffUtil.saveFileDiffToHTML(this);
		else
			DiffUtil.printDiffToConsole(this);
	}
	protected void printLPEDiff()
	{
		if(_isHTMLOutputSet)
			DiffUtil.saveLPEDiffToHTML(this);
		else
			DiffUtil.printDiffToConsole(this);
	}
	protected void printSrcDiff()
	{
		if(_isHTMLOutputSet)
			DiffUtil.saveSrcDiffToHTML(this);		
		else
			DiffUtil.printDiffToConsole(this);
	}
	private static Logger _log = Logger.getLogger(Diff.class);

	private String _base;

	private List<DiffEntry> _diffEntries = new ArrayList<DiffEntry>();

	private DiffType _diffType;

	/**
	 * Off by default, so every print goes to the console until useHTMLOutput(true) is called.
	 */
	private boolean _isHTMLOutputSet=false;

	private String _toCompare;

}
