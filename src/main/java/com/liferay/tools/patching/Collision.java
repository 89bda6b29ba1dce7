/*
 * Holds, with no setters, one file path, the Patch and the Plugin it involves, and an int type
 * code.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.product.Plugin;

public class Collision
{
	/**
	 * Type codes for the constructor's type argument; nothing here checks that a given int is one
	 * of them.
	 */
	public static final int TYPE_EXT = 1;

	public static final int TYPE_FRAGMENT_BUNDLE = 2;

	public static final int TYPE_HOOK = 0;

	public Collision(String file, Patch patch, Plugin plugin, int type)
	{
		_file = file;
		_patch = patch;
		_plugin = plugin;
		_type = type;
	}

	public String getFile()
	{
		return _file;
	}

	public Patch getPatch()
	{
		return _patch;
	}

	public Plugin getPlugin()
	{
		return _plugin;
	}

	public int getType()
	{
		return _type;
	}

	private String _file;

	private Patch _patch;

	private Plugin _plugin;

	private int _type;

}
