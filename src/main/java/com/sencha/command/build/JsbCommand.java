/*
 * Collects a JSB3 project file path, a deploy directory and a no-compress flag through setters,
 * then passes them in a single call to JsbBuilder.processBuild when the command runs.
 */
package com.sencha.command.build;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseDebugCommand;
import com.sencha.tools.compiler.jsb.projects.JsbBuilder;

@Doc("Builds a project from a legacy JSB3 file.")
public class JsbCommand extends BaseDebugCommand
{
	public void execute()
	{
		JsbBuilder builder = new JsbBuilder();
		
		// The last two arguments are the source and spec flags, which no setter here changes, so
		// they are always passed as false.
		builder.processBuild
		(
			_projectFile,
			_deployDir,
			_nocompress,
			_sourceFiles,
			_specFiles
		);
	}
	
	public void setProjectFile(String jsbFile)
	{ _projectFile = jsbFile; }
	
	public void setDeployDir(String dir)
	{ _deployDir = dir; }
	
	public void setNocompress(boolean nocompress)
	{ _nocompress = nocompress; }
	
	public void setSuffix(String suffix)
	{ _suffix = suffix; }
	
	private String _projectFile = null;
	
	private String _deployDir = null;
	
	private boolean _nocompress = false;
	
	private String _suffix = "-debug";
	
	private boolean _sourceFiles = false;
	
	private boolean _specFiles = false;
}
