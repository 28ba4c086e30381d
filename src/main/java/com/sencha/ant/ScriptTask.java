/*
 * Defines an Ant script task whose JavaScript body is wrapped in a named function and run in a
 * JavaScriptHost. Inline text, src files and nested script sources are gathered while the
 * definition is configured. On the first invocation the sources are loaded and the function is
 * defined. Each invocation then binds attributes, elements and self around the call.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.taskdefs.optional.script.ScriptDef;
import org.apache.tools.ant.taskdefs.optional.script.ScriptDefBase;
import org.slf4j.Logger;

public class ScriptTask extends ScriptDef
{
	private static final Logger _logger = SenchaLogManager.getLogger();

	public class SourceEntry
	{
		private String _src;

		/**
		 * Registering in the outer task's list on construction means each element made by
		 * createScript is later loaded by evaluateScripts.
		 */
		public SourceEntry()
		{
			_sources.add(this);
		}

		public String getSrc()
		{
			// Property references are expanded when read, not when set.
			return getProject().replaceProperties(_src);
		}

		public void setSrc(String value)
		{
			_src = value;
		}
	}

	public void addText(String s)
	{
		// Each chunk ends with a line break, so file contents and inline text stay on separate
		// lines.
		_bodyText.append(s).append(StringUtil.NewLine);
	}

	public SourceEntry createScript()
	{
		return new SourceEntry();
	}

	public void setSrc(File fil)
	{
		addText(FileUtil.readUnicodeFile(fil));
	}

	@Override
	public void setName(String value)
	{
		_defName = value;
		// A name like copy-files becomes the JavaScript function copy_files, since identifiers
		// can't contain hyphens.
		_funcName = _defName.replace("-", "_");
		super.setName(value);
	}

	@Override
	public void execute()
	{
		setLanguage("javascript");
		super.execute();
	}

	private void evaluateScripts()
	{
		// Runs once per definition; later invocations reuse the function already defined in the
		// host.
		if (_evaluated) return;
		else _evaluated = true;

		for (SourceEntry entry : _sources) _host.load(new File(entry.getSrc()));

		// With name foo and body x(), this gives function foo(){x()}.
		String evalStr = StringUtil.formatString("function %s(){%s}", _funcName, _bodyText);

		_host.eval(_defName, evalStr);
		_host.set("project", getProject());
	}

	public void executeScript(Map attributes, Map elements, ScriptDefBase instanceObj)
	{
		evaluateScripts();

		_host.set("attributes", attributes);
		_host.set("elements", elements);
		_host.set("self", instanceObj);

		_host.eval(null, StringUtil.formatString("%s();", _funcName));

		// Clearing the bindings keeps one invocation's values from leaking into the next.
		_host.set("attributes", null);
		_host.set("elements", null);
		_host.set("self", null);
	}

	private List<SourceEntry> _sources = new ArrayList<SourceEntry>();
	private StringBuilder _bodyText = new StringBuilder();
	private JavaScriptHost _host = new JavaScriptHost();
	private String _defName;
	private String _funcName;
	private boolean _evaluated;
}
