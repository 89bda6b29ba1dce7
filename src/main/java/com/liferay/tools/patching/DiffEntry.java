/*
 * Pairs a title with its lines; the package-private constructor limits creation to this package,
 * as in Diff.addDiffEntry.
 */
package com.liferay.tools.patching;

import java.util.List;

public class DiffEntry 
{

	DiffEntry(String title,List<String> data)
	{
		_title=title;
		_content=data;
	}
	public List<String> getContent() 
	{
		return _content;
	}

	public String getTitle()
	{
		return _title;
	}

	private List<String> _content;
	private String _title;

}
