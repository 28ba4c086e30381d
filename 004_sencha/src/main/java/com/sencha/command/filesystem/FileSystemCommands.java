/*
 * Groups three file utilities under one command set: each inner command collects its options
 * through setters and does its work in execute, and the create methods at the end hand out a fresh
 * instance of each. Concatenation writes listed files one after another into a target file.
 * Minification reads one file, passes its text through a compressor picked by name and writes the
 * result. The difference command runs an external vcdiff encoder to write a JSON delta between two
 * files, and all three log through the one static logger.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExProcess;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.tools.external.VcDiffRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

@Doc("A set of useful utility actions to work with files.")
public class FileSystemCommands extends Commands  {

	private static final Logger _logger = SenchaLogManager.getLogger();
	
	
	/**
	 * Common base for the inner commands here; it adds nothing to Command.
	 */
	private abstract class BaseFilesysCommand extends Command {

	}


	@Doc("Concatenate multiple files into one")
	public class ConcatenateCommand extends BaseFilesysCommand {

		/**
		 * Sources in order: entries from setFrom first, then any passed to execute; duplicates are
		 * kept and each is appended again.
		 */
		private List<String> _fromFiles = new ArrayList<String>();
		private String _toFile;

		@Required
		@Doc("The destination file to write concatenated content")
		public void setTo(String filename) {
			_toFile = filename;
		}

		@Required
		@Doc("List of files to concatenate, comma-separated")
		public void setFrom(String filename) {
			// Splits on commas without trimming, so "a.js, b.js" yields " b.js" with its leading
			// space; repeated calls keep appending.
			Collections.addAll(_fromFiles, filename.split(","));
		}

		public void execute(String... infiles) {
			if (infiles!=null) {
				Collections.addAll(_fromFiles, infiles);
			}
			// Empties or creates the target first, so running the command again replaces the old
			// output instead of extending it.
			FileUtil.writeFile(_toFile, "");
			for (String file : _fromFiles) {
				_logger.debug("Concatenating {} to {}", file, _toFile);
				// Appended in list order, e.g. from "a.js,b.js" plus an extra argument c.js the
				// target holds a, then b, then c.
				FileUtil.appendFile(new File(file), new File(_toFile));
			}
		}
		
	}

	@Doc("Minify a JavaScript file, currently support YUICompressor (default), Closure Compiler and UglifyJS")
	public class MinifyCommand extends BaseFilesysCommand {

		private String _fromFile;
		private String _toFile;
		private String _compressor;

		public void setTo(String filename) {
			_toFile = filename;
		}
		
		public void setFrom(String filename) {
			_fromFile = filename;
		}

		public void setCompressor(String compressor) {
			_compressor = compressor;
		}

		public void execute() {
			String data = FileUtil.readFile(_fromFile);
			Compressor comp;
			// The name must exactly match one of the three lowercase names; a null or any other
			// value raises ExState before anything is written.
			if ("closurecompiler".equals(_compressor)) {
				comp = new ClosureCompressor();
			} else if ("uglifyjs".equals(_compressor)) {
				comp = new UglifyCompressor();
			} else if ("yuicompressor".equals(_compressor)) {
				comp = new YuiJavascriptCompressor();
			} else {
				throw new ExState("Unsupported Compressor : {0}", _compressor).raise();
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Minifying {} to {} using {}", _fromFile, _toFile, _compressor);
			}
			// The whole source is held in memory and compressed in a single call.
			FileUtil.writeFile(_toFile, comp.compress(data));
		}

	}

	@Doc("Generates deltas between two files in JSON format")
	public class DifferenceCommand extends BaseFilesysCommand {

		private String _fromFile;
		private String _toFile;
		private String _deltaFile;

		@Required
		public void setTo(String filename) {
			_toFile = filename;
		}
		@Required
		public void setFrom(String filename) {
			_fromFile = filename;
		}
		@Required
		public void setDelta(String filename) {
			_deltaFile = filename;
		}

		public void execute() {
			// Each path is resolved against the current working directory so the external tool
			// receives absolute paths; the fields are overwritten, so a later execute starts from
			// the absolute values.
			_fromFile = new File(_fromFile).getAbsolutePath();
			_toFile = new File(_toFile).getAbsolutePath();
			_deltaFile = new File(_deltaFile).getAbsolutePath();
			// Encodes the target file using the from file as dictionary, writing the delta as JSON
			// to the delta file and asking for statistics.
			String[] args = new String[] {"encode", "-json", "-dictionary", _fromFile, "-target", _toFile, "-delta", _deltaFile, "--stats"}; 
			VcDiffRunner runner = new VcDiffRunner();
			ExternalProcess proc = runner.run(args);
			int ecode = proc.getExitCode();
			// Only a positive exit code counts as failure; the process output is logged on its own
			// line before ExProcess is raised.
			if (ecode > 0) {
				_logger.error(StringUtil.formatString("\n%s", proc.getOutput()));
				throw new ExProcess("vcdiff exited with non-zero code : {0}",  ecode).raise();
			}
		}

	}

	/**
	 * Each factory call returns a new inner command tied to this command set.
	 */
	public ConcatenateCommand createConcatenate() {
		return new ConcatenateCommand();
	}

	public MinifyCommand createMinify() {
		return new MinifyCommand();
	}

	public DifferenceCommand createDifference() {
		return new DifferenceCommand();
	}

}
