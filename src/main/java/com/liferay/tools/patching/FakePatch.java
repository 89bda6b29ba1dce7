/*
 * A Patch whose only state set here is its fixed-issues string.
 */
package com.liferay.tools.patching;

public class FakePatch extends Patch
{

	public FakePatch( String fixedIssues ) throws Exception
	{
		setFixedIssues( fixedIssues );
	}

}
