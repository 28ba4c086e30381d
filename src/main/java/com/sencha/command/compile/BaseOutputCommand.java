/*
 * Provides an output file option and a writeData method that sends text either to standard output,
 * when the file name is "$", or to a file that is overwritten or appended to. The parent directory
 * of a real output file is created as soon as the name is set, so writing later does not need to
 * create folders.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public class BaseOutputCommand extends BaseCompileCommand
{
	BaseOutputCommand(CompileCommands compileCommands)
	{ super(compileCommands); }

	public boolean getAppend()
	{ return _append; }

	@Doc("Appends output to output file instead of overwriting output file")
	public void setAppend(boolean enable)
	{ _append = enable; }

	public String getOutputFile()
	{ return _outputFile; }

	@Required
	@Doc("The output file name (or $ for stdout)")
	public void setOutputFile(String file)
	{
		_outputFile = file;
		// Only a real file name creates folders; the "$" marker has no directory.
		if (!USE_STDOUT.equals(file))
		{
			PathUtil.ensurePathExists(new File(file).getAbsoluteFile().getParentFile());
		}
	}

	protected void writeData(String data)
	{
		String file = getOutputFile();

		if (USE_STDOUT.equals(file))
		{
			System.out.println(data);
		}
		else if (getAppend() && new File(getOutputFile()).exists())
		{
			_logger.info("Appending concatenated output to file {}", file);
			FileUtil.appendFile(file, data);
		}
		else
		{
			_logger.info("Concatenating output to file {}", file);
			FileUtil.writeFile(file, data);
		}
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

	private static final String USE_STDOUT = "$";

	private String _outputFile;

	private boolean _append = false;
}
