/*
 * Narrows or widens the set of enabled source files in the compiler context's current class-path
 * scope. Setters collect comma-separated tags, file globs, namespaces, class names or saved set
 * names. execute then chooses one of three mutually exclusive paths: all files, named saved sets,
 * or a filter chain built from the other criteria. The protected _enable flag decides, on every
 * path, whether the matches are included or excluded.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.filters.DefineFilter;
import com.sencha.tools.compiler.sources.filters.NameFilter;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.FilterChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class BaseFilterCommand extends BaseCompileCommand
{
	BaseFilterCommand(CompileCommands compileCommands)
	{ super(compileCommands); }

	public void execute()
	{
		// The all flag wins over every other criterion, which is then ignored.
		if (_all)
		{
			if (_enable)
			{
				getCompileCommands().getContext().includeAll();
			}
			else
			{
				getCompileCommands().getContext().excludeAll();
			}
		}
		else
		{
			// Saved set names take precedence over tags, files, namespaces and classes, which are
			// not used when any set name was given.
			if (_setNames.size() > 0)
			{
				doSetOperation();
			}
			else
			{
				doFilter();
			}
		}
	}

	protected void doSetOperation()
	{
		_logger.debug("performing set name filter");

		CompilerContext context = getCompileCommands().getContext();
		ClassPathScope scope = context.getCurrentScope();
		SaveSet set;
		for (String setName : _setNames)
		{
			set = context.getSaveSet(setName);
			if (set == null)
			{
				// An unknown set name raises at once, so sets listed after it are not applied, but
				// sets before it have already changed the scope.
				throw new ExArg("No file set named \"{0}\"", setName).raise();
			}
			if (_enable)
			{
				scope.include(set.getSourceFiles());
			}
			else
			{
				scope.exclude(set.getSourceFiles());
			}
		}
	}

	protected void doFilter()
	{
		_logger.debug("loading cache filters");
		FilterChain<SourceFile> filters = new FilterChain<SourceFile>();
		// Each criterion is added only when given; with no criteria the chain holds no filters at
		// all.
		if (_tags.size() > 0)
		{
			filters.add(new TagFilter(_tags.toArray(new String[_tags.size()])));
		}

		if (_defines.size() > 0)
		{
			filters.add(new DefineFilter(_defines.toArray(new String[_defines.size()])));
		}

		if (_files.size() > 0)
		{
			filters.add(new NameFilter(_files.toArray(new String[_files.size()])));
		}

		// The not flag turns the chain from selecting matches to selecting non-matches.
		filters.setInclusive(!_not);

		_logger.debug("filtering source files");
		ClassPathScope scope = getCompileCommands().getContext().getCurrentScope();

		if (_enable)
		{
			// Dependency traversal applies only when including; exclusion ignores the recursive
			// flag.
			if (_recursive)
			{
				scope.enableTransitiveDependencies(filters);
			}
			else
			{
				scope.include(filters);
			}
		}
		else
		{
			scope.exclude(filters);
		}
	}

	@Doc("Enable traversal of dependency relationships when selecting files")
	public void setRecursive(boolean enable)
	{ _recursive = enable; }

	@Doc("Selects all files with the specified '//@tag' values")
	public void setTag(String tag)
	{ Collections.addAll(_tags, tag.split(",")); }

	@Doc("Selects the specified file names (supports glob patterns)")
	public void setFile(String filename)
	{ Collections.addAll(_files, filename.split(",")); }

	@Doc("Selects all files with class definitions in the given namespace(s)")
	public void setNamespace(String namespace)
	{
		for (String ns : namespace.split(","))
		{
			// Builds a regex matching the namespace itself or anything under it: "Ext" gives
			// "^Ext($|\.)", which matches "Ext" and "Ext.panel.Panel" but not "ExtJs".
			_defines.add(StringUtil.formatString("^%s($|\\.)", ns));
		}
	}

	@Doc("Selects files according to the specified class names")
	public void setClass(String classes)
	{
		for (String cls : classes.split(","))
		{
			// Anchored at both ends so that only the exact class name matches: "Ext.Panel" gives
			// "^Ext.Panel$".
			_defines.add(StringUtil.formatString("^%s$", cls));
		}
	}

	@Doc("Selects files from on a previously saved set (ignores other options)")
	public void setSet(String setnames)
	{ Collections.addAll(_setNames, setnames.split(",")); }

	@Doc("Select all files in global cache (ignores other options)")
	public void setAll(boolean enable)
	{ _all = enable; }

	@Doc("Inverts the matching criteria")
	public void setNot(boolean enable)
	{ _not = enable; }

	private final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Never set to true in this class; it selects include versus exclude on every path of execute.
	 */
	protected boolean _enable = false;

	private boolean _recursive = false;

	private boolean _all = false;

	private List<String> _tags = new ArrayList();

	private List<String> _defines = new ArrayList();

	private List<String> _files = new ArrayList();

	private List<String> _setNames = new ArrayList();

	private boolean _not = false;
}
