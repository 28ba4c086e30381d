/*
 * Splits one CSS file into several outputs with CssFileSplitter, using an output directory, a
 * file-name template and a selector limit.
 */
package com.sencha.ant;

import com.sencha.tools.splitters.CssFileSplitter;

import java.io.File;

public class SplitCssTask extends BaseAntTask
{
	public void setFile(String value)
	{
		_inputFile = value;
	}

	public void setOutDir(String value)
	{
		_outDir = value;
	}

	public void setTpl(String value)
	{
		_outTpl = value;
	}

	public void setLimit(int value)
	{
		_selectorLimit = value;
	}

	@Override
	protected void doExecute()
	{
		CssFileSplitter splitter = new CssFileSplitter(new File(_inputFile), _outDir, _outTpl, _selectorLimit);
		splitter.split();
	}

	/**
	 * Used unless setLimit is called.
	 */
	private int _selectorLimit = 4095;
	private String _inputFile;
	private String _outDir;
	/**
	 * Default name template; the splitter fills {0} and {1}.
	 */
	private String _outTpl = "{0}_{1}.css";
}
