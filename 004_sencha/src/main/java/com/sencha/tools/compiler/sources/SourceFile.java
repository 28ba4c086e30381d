/*
 * Holds the state for one JavaScript source file: its path, enabled flag, tags, the class
 * definitions found in it, and lists of required and used class names and file names, plus
 * resolved sets of dependent SourceFile objects. The getters return the backing collections
 * themselves, so visitors such as ReferenceVisitor add dependencies by changing them in place.
 * Static helpers merge the class, alternate name and alias lookups of many files. resetState
 * clears parsed results for a new pass, and resetAllState also clears tags and resolved files.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class SourceFile
{
	private static final Logger _logger = SenchaLogManager.getLogger();
	private File _file;
	private boolean _enabled = true;
	private SourceFileCache _cache;
	private String _source;

	private List<String> _requiredFileNames = new ArrayList<String>();
	private List<String> _requiredDefines = new ArrayList<String>();
	private List<String> _usedFileNames = new ArrayList<String>();
	private List<String> _usedDefines = new ArrayList<String>();
	private List<String> _explicitDefines = new ArrayList<String>();
	/**
	 * Every value is true; the map works as a set of tag names, for example checked with
	 * containsKey("core").
	 */
	private Map<String, Boolean> _tags = new HashMap<String, Boolean>();
	
	private List<MetaClassDefinition> _classes = new ArrayList<MetaClassDefinition>();
	private Set<SourceFile> _usedSourceFiles = new HashSet<SourceFile>();
	private Set<SourceFile> _requiredSourceFiles = new HashSet<SourceFile>();
	private boolean _isDefinedOverride = false;
	
	public SourceFile(SourceFileCache cache)
	{
		_cache = cache;
	}
	
	void setSourceFileCache(SourceFileCache cache)
	{
		_cache = cache;
	}
	
	public SourceFileCache getSourceFileCache()
	{
		return _cache;
	}

	public List<MetaClassDefinition> getClasses()
	{
		return _classes;
	}

	public List<String> getExplicitDefines()
	{
		return _explicitDefines;
	}
	
	/**
	 * Returns the live list, not a copy, so additions made through it change this file's
	 * requirements.
	 */
	public List<String> getRequiredDefines()
	{
		return _requiredDefines;
	}

	public List<String> getRequiredFileNames()
	{
		return _requiredFileNames;
	}

	public List<String> getUsedFileNames()
	{
		return _usedFileNames;
	}

	public List<String> getUsedDefines()
	{
		return _usedDefines;
	}

	public Map<String, Boolean> getTags()
	{
		return _tags;
	}

	/**
	 * Relative names are resolved against this file's directory by getRelativeFiles.
	 */
	public List<File> getRequiredFiles()
	{
		return getRelativeFiles(_requiredFileNames);
	}

	public List<File> getUsedFiles()
	{
		return getRelativeFiles(_usedFileNames);
	}

	public void setFile(File file)
	{
		_file = file;
	}

	public File getFile()
	{
		return _file;
	}

	public Set<SourceFile> getUsedSourceFiles()
	{
		return _usedSourceFiles;
	}

	public void setUsedSourceFiles(Set<SourceFile> _usedSourceFiles)
	{
		this._usedSourceFiles = _usedSourceFiles;
	}
	
	public Set<SourceFile> getRequiredSourceFiles()
	{
		return _requiredSourceFiles;
	}

	public void setRequiredSourceFiles(Set<SourceFile> _requiredFiles)
	{
		this._requiredSourceFiles = _requiredFiles;
	}
	
	public boolean isDefinedOverride()
	{
		return _isDefinedOverride;
	}

	public void setIsDefinedOverride(boolean isoverride)
	{
		this._isDefinedOverride = isoverride;
	}

	/**
	 * The file is read once and cached in _source unless setSource supplied the text. When the
	 * cache has a parser, it runs on every call and its output is not cached.
	 */
	public String getSource()
	{
		Parser p = _cache.getParser();
		
		if (_source == null)
		{
			_source = FileUtil.readUnicodeFile(_file);
		}
		
		if (p != null)
		{
			return p.parse(_source);			
		}
		else
		{
			_logger.trace("cache parser was null, skipping jsb statement parse");
			return _source;
		}
	}

	public void setSource(String source)
	{
		this._source = source;
	}

	public boolean getEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enable)
	{
		_enabled = enable;
	}

	/**
	 * Trims the tag, so " core " is stored as "core"; adding a tag twice leaves one entry.
	 */
	public SourceFile addTag(String tag)
	{
		_tags.put(tag.trim(), true);
		return this;
	}

	public SourceFile addTags(String[] tags)
	{
		for (String tag : tags)
		{
			addTag(tag);
		}
		return this;
	}

	public String getFullPath()
	{
		return PathUtil.getCanonicalPath(_file);
	}

	/**
	 * A bare name such as "a.js" has no parent File, so the parent is taken from its canonical
	 * absolute path instead.
	 */
	public String getDirectory()
	{
		File parent = _file.getParentFile();
		if (parent == null)
		{
			parent = new File(PathUtil.getCanonicalPath(_file.getAbsolutePath())).getParentFile();
		}
		return PathUtil.getCanonicalPath(parent.getAbsolutePath());
	}
	
	/**
	 * Absolute entries such as "/x/a.js" are kept as they are, while "lib/b.js" becomes the
	 * directory plus "lib/b.js".
	 */
	private List<File> getRelativeFiles(List<String> relFiles)
	{
		List<File> files = new ArrayList<File>();
		String dir = getDirectory();

		for (String f : relFiles)
		{
			File file = new File(f);
			if (file.isAbsolute())
			{
				files.add(file);
			}
			else
			{
				file = new File(dir, f);
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Keeps tags, the resolved SourceFile sets, the cached source, the enabled flag and the
	 * override flag.
	 */
	public void resetState()
	{
		_requiredDefines.clear();
		_requiredFileNames.clear();
		_usedDefines.clear();
		_usedFileNames.clear();
		_classes.clear();
		_explicitDefines.clear();
	}
	
	public void resetAllState()
	{
		resetState();
		
		_tags.clear();
		_usedSourceFiles.clear();
		_requiredSourceFiles.clear();
	}
	
	/**
	 * Keyed by class name; when two files define the same name, the one later in the list wins
	 * because put overwrites.
	 */
	public static Map<String, MetaClassDefinition> getClasses(List<SourceFile> sources)
	{
		HashMap<String, MetaClassDefinition> classes = new HashMap<String, MetaClassDefinition>();

		for (SourceFile sf : sources)
		{
			for (MetaClassDefinition def : sf._classes)
			{
				classes.put(def.className, def);
			}
		}
		return classes;
	}
	
	/**
	 * Maps each alternate name to its class name; as above, later files override earlier ones.
	 */
	public static Map<String, String> getAlternateClassNames(List<SourceFile> sources)
	{
		HashMap<String, String> alternates = new HashMap<String, String>();

		for (SourceFile sf : sources)
		{
			for (MetaClassDefinition def : sf._classes)
			{
				for (String alt : def.getAlternateClassNames())
				{
					alternates.put(alt, def.className);
				}
			}
		}
		return alternates;
	}
	
	/**
	 * Maps every alias to its class name, with the same last-one-wins rule for duplicates.
	 */
	public static Map<String, String> getAliases(List<SourceFile> sources)
	{
		HashMap<String, String> aliases = new HashMap<String, String>();

		for (SourceFile sf : sources)
		{
			for (MetaClassDefinition def : sf._classes)
			{
				for (String als : def.getAllAliases())
				{
					aliases.put(als, def.className);
				}
			}
		}
		return aliases;
	}

	@Override
	public String toString()
	{
		return _file.getAbsolutePath();
	}
	
}
