/*
 * Builds a project from a JSB3 project file: the setters store the project path, deploy directory
 * and compression switch, and execute hands all stored values to a new JsbBuilder in one
 * processBuild call. Setters therefore only take effect when called before execute.
 */
package com.sencha.command.build;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseDebugCommand;
import com.sencha.tools.compiler.jsb.projects.JsbBuilder;

@Doc("Builds a project from a JSB3 file.")
public class JsbCommand extends BaseDebugCommand {

	public void execute() {
		JsbBuilder builder = new JsbBuilder();
		builder.processBuild(_projectFile, _deployDir, _nocompress, _sourceFiles, _specFiles);

	}
	public void setProjectFile(String jsbFile) {
		this._projectFile = jsbFile;
	}
	public void setDeployDir(String dir) {
		this._deployDir = dir;
	}
	/**
	 * True skips compression during the build; the default is false.
	 */
	public void setNocompress(boolean nocompress) {
		this._nocompress = nocompress;
	}
	public void setSuffix(String suffix) {
		this._suffix = suffix;
	}
	
	private String _projectFile=null;
	private String _deployDir=null;
	private boolean _nocompress=false;
	private String _suffix="-debug";
	private boolean _sourceFiles=false;
	private boolean _specFiles=false;

}
