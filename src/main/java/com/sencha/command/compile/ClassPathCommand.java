/*
 * Selects or creates a class-path scope in the compiler context, then adds folders or loading
 * rules to it. A named scope is reused if the context already has it. Otherwise a new scope is
 * made, chained to the previous current scope, registered and made current. Paths given are
 * canonicalized and each becomes an entry carrying the collected tags and ignores. With no path,
 * the tags and ignores are applied to the scope as a whole.
 */
package com.sencha.command.compile;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class ClassPathCommand extends BaseCompileCommand
{
	public ClassPathCommand(CompileCommands parent)
	{ super(parent); }

	public void setName(String name)
	{ _name = name; }

	public void setPath(String path)
	{ _path = path; }

	public void setTags(String tags)
	{ Collections.addAll(_tags, StringUtil.split(tags, ",")); }

	public void setIgnores(String ignores)
	{ Collections.addAll(_ignores, StringUtil.split(ignores, ",")); }

	public void setNewScope(boolean enable)
	{ _newScope = enable; }

	public void execute()
	{
		CompilerContext context = getCompileCommands().getContext();
		ClassPathScope scope = context.getCurrentScope();

		if (_name != null)
		{
			// A name takes priority over the new-scope flag; if no scope has that name, the null
			// result leads to creating one with that name.
			scope = context.findScope(_name);
		}
		else if (_newScope)
		{
			// Forcing null makes the block below create an unnamed child of the current scope.
			scope = null;
		}

		if (scope == null)
		{
			scope = new ClassPathScope();
			if (!StringUtil.isNullOrEmpty(_name))
			{
				_logger.info("Creating scope for name : {}", _name);
				scope.setName(_name);
			}

			// The new scope's parent is read before it replaces the current scope, so it links to
			// the scope that was current.
			scope.setParentScope(context.getCurrentScope());
			context.addClassPathScope(scope);
			context.setCurrentScope(scope);
		}

		if (!StringUtil.isNullOrEmpty(_path))
		{
			for (String path : StringUtil.split(_path, ","))
			{
				path = PathUtil.getCanonicalPath(path);

				ClassPathScope.PathEntrySpec entry = new ClassPathScope.PathEntrySpec();
				entry.path = path;
				entry.tags.addAll(_tags);
				entry.ignores.addAll(_ignores);

				scope.addPathEntries(entry);
			}
		}
		else
		{
			// Without a path, the tags and ignores go to the scope itself rather than to a single
			// path entry.
			scope.addTagDuringLoad(_tags.toArray(new String[_tags.size()]));
			scope.addIgnores(_ignores.toArray(new String[_ignores.size()]));
		}
	}
	private static final Logger _logger = SenchaLogManager.getLogger();

	private String _name;

	private String _path;

	private List<String> _tags = new ArrayList();

	private List<String> _ignores = new ArrayList();

	private boolean _newScope;
}
