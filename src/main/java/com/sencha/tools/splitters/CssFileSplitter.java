/*
 * Reads a CSS file and passes its text to CssSplitter with a selector limit. If more than one part
 * comes back, each part is written to its own numbered file in the output directory, and the main
 * file is rewritten to hold only @import lines for those parts, in order. Otherwise the content is
 * written unchanged under the input's name. The shorter constructors chain to the four-argument
 * one, defaulting the limit to 0xfff, the template to "{0}_{1}.css" and the output directory to
 * the input file's parent.
 */
package com.sencha.tools.splitters;

import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;

/**
 * splits file based on selectors
 * 
 */
public class CssFileSplitter {

	
	private File _inputFile;
	private String _inputFileName;
	private String _outputPath;
	private String _fileNameTemplate;
	private int _selectorCount;
	
	public CssFileSplitter(File inFile, String outpath, String tpl, int selCount)
	{
		_inputFile = inFile;
		_outputPath = PathUtil.getCanonicalPath(outpath);
		// Removes every ".css" occurrence, so "main.css" becomes "main"; this base name fills slot
		// {0} of the template and also names the main output file.
		_inputFileName = inFile.getName().replace(".css", "");
		_fileNameTemplate = tpl;
		_selectorCount = selCount;
	}
	
	public CssFileSplitter(File inFile, String outpath, String tpl)
	{
		this(inFile, outpath, tpl, 0xfff);
	}
	
	public CssFileSplitter(File inFile, String outpath)
	{
		this(inFile, outpath, "{0}_{1}.css");
	}
	
	public CssFileSplitter(String path, String outpath)
	{
		this(PathUtil.getCanonicalFile(path), outpath);
	}
	
	public CssFileSplitter(String path)
	{
		this(PathUtil.getCanonicalFile(path), PathUtil.getCanonicalFile(path).getParentFile().getAbsolutePath());
	}
	
	public void split()
	{
		String cssContent = FileUtil.readUnicodeFile(_inputFile);
		CssSplitter splitter = new CssSplitter(_selectorCount);
		List<String> files = splitter.split(cssContent);
		// CssSplitter returns an empty list when the selector total stays within the limit and at
		// least two parts when it splits, so this branch runs only after a real split.
		if (files.size() > 1) {
			StringBuilder newCssFile = new StringBuilder();
			for (int i = 0; i < files.size(); i++) {
				// Part numbers start at 1 and are zero-padded to two digits, so with the default
				// template the third part of "main.css" becomes "main_03.css".
				String outFileName = StringUtil.formatTemplate(_fileNameTemplate, _inputFileName, StringUtil.formatString("%02d", i + 1));
				String outFilePath = PathUtil.join(_outputPath, outFileName);
				FileUtil.writeFile(outFilePath, files.get(i));
				// The import names the part file without a directory because the parts and the
				// main file are written to the same output directory.
				newCssFile.append(StringUtil.formatTemplate("@import ''{0}'';", outFileName)).append(StringUtil.NewLine);
			}
			// write main CSS file with imports only
			String outMainFile = _inputFileName + ".css";
			String outMainPath = PathUtil.join(_outputPath, outMainFile);
			FileUtil.writeFile(outMainPath, newCssFile.toString());
		} else {
			// no split needed, write the content unchanged
			FileUtil.writeFile(PathUtil.join(_outputPath, _inputFileName + ".css"), cssContent);
		}
	}
	
}
