/*
 * Runs a Sencha command line given as the task's inner text. Ant properties are expanded at
 * execution, and the formatted arguments are dispatched to a command chosen by the dir and
 * inheritAll settings.
 */
package com.sencha.ant;

import com.sencha.cli.AbstractCommand;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public class SenchaCommandTask extends BaseAntTask
{
	// capture internal text as the command arguments
	public void addText(String text)
	{
		// Null or empty chunks are skipped, and the others are concatenated with no separator.
		if (!StringUtil.isNullOrEmpty(text)) _text.append(text);
	}

	/**
	 * Properties are expanded here, at execution, as in CompileTask.
	 */
	public String getText()
	{
		return getProject().replaceProperties(_text.toString());
	}

	public void setDir(String aDir)
	{
		_curDir = aDir;
	}

	public void setInheritAll(boolean value)
	{
		_inheritAll = value;
	}

	public BaseAntTask.Property createProperty()
	{
		return new BaseAntTask.Property();
	}

	@Override
	public void doExecute()
	{
		final AbstractCommand sencha = getCommand();

		if (_logger.isTraceEnabled()) _logger.trace("dispatching sencha command : {}{}", StringUtil.NewLine, getText());

		sencha.dispatch(formatSenchaCmdArgs(getText()));
	}

	protected AbstractCommand getCommand()
	{
		// Subclasses can override this to supply a different command.
		return getSencha(_curDir, _inheritAll);
	}

	private final static Logger _logger = SenchaLogManager.getLogger();
	private StringBuilder _text = new StringBuilder();
	/**
	 * Stays true unless inheritAll is set.
	 */
	private boolean _inheritAll = true;
	private String _curDir;
}
