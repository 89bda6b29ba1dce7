/*
 * Wraps a TrueVFS file and decides how getFile exposes it. With an archive detector, it is wrapped
 * with that detector; if it counts as a browsable virtual directory, it is returned as is;
 * otherwise FileUtil.archiveAsAFile converts it to a plain file. One static set of replacement
 * file names, shared by all instances, drives that decision.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class PTFile {

	public PTFile( File file )
	{
		_file=new TFile(file);
	}

	public PTFile( String path )
	{
		_file=new TFile(path);
	}

	public PTFile( TFile file )
	{
		_file=file;
	}

	public PTFile( TFile file, TArchiveDetector archiveDetector )
	{
		_archiveDetector=archiveDetector;
		_file=file;
	}

	public TFile getFile() 
	{
		// Each call with a detector builds a new TFile; if conversion fails, the error is logged
		// and the unconverted file is returned.
		if(_file==null)
			return _file;
		else if (_archiveDetector!=null)
			return new TFile(_file,_archiveDetector);
		else if (isValidVirtualDirectory(_file))
			return _file;
		else
		{
			try {
				return FileUtil.archiveAsAFile(_file);
			} catch (Exception e) {
				_log.error("Error when converting "+_file.getName()+" to non archive file");
				_log.debug(e,e);
				return _file;
			}
		}
	}

	public static boolean isValidVirtualDirectory( TFile file )
	{
		if(FileUtil.isModuleFWFullFile(file.getCanOrAbsPath()))
			return false;
		// Until setFullFileReplacements runs, the set is null and every file that is not a
		// module-framework full file counts as browsable.
		if( _fullFileReplacements!=null && !_fullFileReplacements.isEmpty() )
		{
			String filePath = StringUtil.pathNormalizeToUnix(file.getCanOrAbsPath());

			// A path without .jar stays browsable; otherwise a substring match on the normalized
			// path, such as foo.jar in /lib/foo.jar, makes it non-browsable.
			int pos = filePath.indexOf(".jar");
			if (pos == -1)
			{
				return true;
			}
			for( String replacement : _fullFileReplacements)
			{
				if(filePath.contains(replacement))
					return false;
			}
		}
		return true;
	}
	public static void setFullFileReplacements( Set<String> fullFileReplacements)
	{
		if(fullFileReplacements==null)
		{
			_fullFileReplacements=Collections.emptySet();
			return;
		}
		Set<String> fileList = new HashSet<String>();
		for(String replacement : fullFileReplacements)
		{
			String s = StringUtil.pathNormalizeToUnix(replacement);
			// Only the last path segment is kept, so lib/foo.jar is stored as foo.jar.
			int pos = s.lastIndexOf("/");
			if (pos != -1)
			{
				fileList.add(s.substring(pos + 1));
			}
			else
			{
				fileList.add(s);
			}
		}
		_fullFileReplacements=fileList;
	}
	private static Logger _log = Logger.getLogger(PTFile.class);

	private static Set<String> _fullFileReplacements = null;

	private TArchiveDetector _archiveDetector=null;

	private TFile _file=null;
}
