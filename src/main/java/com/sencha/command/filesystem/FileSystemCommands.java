/*
 * Provides file utility commands: the command line configures each nested command through its
 * setters, then runs its execute method. Concatenation empties a target file and appends each
 * source to it, minification reads one script and writes the output of the chosen compressor, and
 * difference runs an external vcdiff encoder and fails on a positive exit code. The factory
 * methods at the end return new command objects and command sets. Each command keeps its settings
 * in its own fields, except the cache command, which replaces the file system helper that FileUtil
 * uses for the rest of the process.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExProcess;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.tools.external.VcDiffRunner;
import com.sencha.util.BasicFileSystemHelper;
import com.sencha.util.CachingFileSystemHelper;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

@Doc("Utility commands to work with files")
public class FileSystemCommands extends Commands {
	
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	/**
	 * Empty common supertype for the nested commands. Because these are inner classes, each
	 * command is bound to an enclosing FileSystemCommands instance, which is why the factories
	 * below are instance methods.
	 */
	private abstract class BaseFilesysCommand extends Command { }

	@Doc("Concatenate multiple files into one")
    public class ConcatenateCommand extends BaseFilesysCommand {
        @SuppressWarnings("hiding")
        private List<String> _fromFiles = new ArrayList<String>();
        private String _toFile;
        
        public ConcatenateCommand() { }
        
        @Required
        @Doc("The destination file to write concatenated content")
        public void setTo(String filename) {
            _toFile = filename;
        }
        
        /**
         * Each call appends to the list, split on commas without trimming, so "a, b" yields " b".
         */
        @Required
        @Doc("List of files to concatenate, comma-separated")
        public void setFrom(String  filename) {
            Collections.addAll(_fromFiles, filename.split(","));
        }
        
        /**
         * The target is emptied first. Files from setFrom come first, then the positional files,
         * each appended to the target in that order.
         */
        public void execute(@Alias("files") String... infiles) {
            if (infiles != null) {
                Collections.addAll(_fromFiles, infiles);
            }
            // Writing an empty string first makes the loop rebuild the file from nothing, instead
            // of adding to whatever an earlier run left there.
            FileUtil.writeFile(_toFile, "");
            for (String file : _fromFiles) {
                _logger.debug("Concatenating {} to {}", file, _toFile);
                FileUtil.appendFile(new File(file), new File(_toFile));
            }
        }
    }
    
    @Doc("Minify a JavaScript file")
    public class MinifyCommand extends BaseFilesysCommand {
        
        /**
         * The three names are matched against _compressor both by the getters and by the prefix
         * tests in execute.
         */
        private static final String CLOSURE = "closure";
		private static final String UGLIFY = "uglify";
		private static final String YUI = "yui"; 

		private String _fromFile;
        private String _toFile;
        /**
         * With no compressor option given, execute falls through to the YUI branch.
         */
        private String _compressor = YUI;
        
        public MinifyCommand() { }
        
        @Doc("The destination filename for minified output.")
        public void setTo(String filename) {
            _toFile = filename;
        }
        
        @Doc("The input js file to minify")
        public void setFrom(String filename) {
            _fromFile = filename;
        }
        
        /**
         * The getters compare case-insensitively, but execute matches by case-sensitive prefix. So
         * "closure-x" selects Closure, while "Closure" is rejected.
         */
        @Private
        @Doc("The compressor to use (closure or yui). default: yui")
        public void setCompressor(String compressor) {
            _compressor = compressor;
        }
        
        public boolean getClosure() {
            return (CLOSURE.equalsIgnoreCase(_compressor));
        }
        
        /**
         * The flag is ignored, so even false selects Closure. Whichever of setClosure, setUglify
         * or setYui runs last decides the compressor.
         */
        @Doc("Enable the Google Closure Compiler")
        public void setClosure(boolean b) {
            setCompressor(CLOSURE);
        }
        
        public boolean getUglify() {
			return UGLIFY.equalsIgnoreCase(_compressor);
        }
        
        public void setUglify(boolean b) {
        	setCompressor(UGLIFY);
        }

        public boolean getYui() {
			return YUI.equalsIgnoreCase(_compressor);
		}
        
        @Doc("Enable the YUI Compressor")
        public void setYui(boolean b) {
        	setCompressor(YUI);
        }
        
        public void execute() {
            // The input is read before the compressor name is checked, so a missing input file
            // fails even when the name would also be rejected.
            String data = FileUtil.readFile(_fromFile);
            Compressor comp;
            // An unknown value raises ExState here, before the input is compressed or the output
            // is written.
            if (_compressor.startsWith(CLOSURE)) {
                comp = new ClosureCompressor();
            } else if (_compressor.startsWith(UGLIFY)){
                comp = new UglifyCompressor();
            } else if (_compressor.startsWith(YUI)) {
                comp = new YuiJavascriptCompressor();
            } else {
                throw new ExState("Unsupported Compressor : {0}", _compressor).raise();
            }
            // Checked first so the argument array is only built when debug output will be written.
            if (_logger.isDebugEnabled()) {
                _logger.debug("Minifying {} to {} using {}", 
                    new Object[]{_fromFile, _toFile, _compressor});
            }
            FileUtil.writeFile(_toFile, comp.compress(data));
        }
    }
    
    @Doc("Generates deltas between two files in JSON format")
    public class DifferenceCommand extends BaseFilesysCommand {
        
        private String _fromFile;
        private String _toFile;
        private String _deltaFile;

        public DifferenceCommand() { }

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
        
        /**
         * The paths are made absolute so the external vcdiff process resolves them the same way
         * regardless of its working directory.
         */
        public void execute() {

            // The fields themselves are overwritten with absolute paths, so later reads see the
            // resolved form; with working directory /w, "a.js" becomes "/w/a.js".
            File f = new File(_fromFile);
            _fromFile = f.getAbsolutePath();
            
            f = new File(_toFile);
            _toFile = f.getAbsolutePath();  
            
            f = new File(_deltaFile);
            _deltaFile = f.getAbsolutePath();
            
            // The old file serves as the dictionary and the new file as the target, and the delta
            // is written to the third path as JSON, with statistics requested.
            String[] args = new String[]{ 
                    "encode", 
                    "-json",
                    "-dictionary", _fromFile,
                    "-target", _toFile,
                    "-delta", _deltaFile,
                    "--stats"
            };
            
            VcDiffRunner runner = new VcDiffRunner();
            ExternalProcess proc = runner.run(args);
            int ecode = proc.getExitCode();
            // Only positive exit codes fail; zero and negative codes are treated as success.
            if (ecode > 0) {
                // The tool's captured output is logged before the exception, so its own error text
                // is not lost.
                _logger.error(StringUtil.formatString("\n%s", proc.getOutput()));
                throw new ExProcess("vcdiff exited with non-zero code : {0}", ecode).raise();
            }
            
        }
        
    }
    
	
    @Private
    @Doc("Controls file system caching behavior")
    public class CacheCommand extends BaseFilesysCommand {
        /**
         * Defaults to off, so running the command without the enable option installs a
         * BasicFileSystemHelper.
         */
        private boolean _doEnable = false;
        
        public CacheCommand() { }
        
        @Doc("Enables / disables file system io caching (default: false)")
        public void setEnable(boolean enable) {   
            _doEnable = enable;         
        }
        
        public boolean getEnable() {
            return _doEnable;
        }
        
        /**
         * Reads the value stored by setEnable, not the parameter. This swaps the file system
         * helper used by all later FileUtil calls.
         */
        public void execute(@Configures("enable") boolean enable) { 
            // Either branch installs a new helper object, so enabling again starts a new caching
            // helper rather than reusing an earlier one.
            if (_doEnable) {
                FileUtil.setFileSystemHelper(new CachingFileSystemHelper());                
            } else {
                FileUtil.setFileSystemHelper(new BasicFileSystemHelper());               
            }
        }
    }
    
	/**
	 * Each factory method returns a new, unconfigured instance.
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
	
	public SliceCommand createSlice() {
	    return new SliceCommand();
	}
	
	public MirrorCommands createMirror() {
	    return new MirrorCommands();
	}
	
	@Private
	public WebCommands createWeb() {
		return new WebCommands();
	}
	
    public CacheCommand createCache() {
        return new CacheCommand();
    }
}
