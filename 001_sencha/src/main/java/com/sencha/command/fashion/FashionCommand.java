package com.sencha.command.fashion;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.BaseExternalCommandRunner;
import com.sencha.tools.external.NodeRunner;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.tools.fashion.FashionConfigProvider;
import com.sencha.tools.fashion.FashionHost;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implements a commandline utility for fashion.
 */
@Private
@Doc("Compile a SASS file using Sencha Fashion.")
public class FashionCommand extends Command {
    
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Read only by the Rhino path. The Node and PhantomJS runners never receive it.
     */
    private String _outputType = "css";
    private FashionConfigProvider _configProvider = new FashionConfigProvider();
    private FashionHost _fashion;
    private boolean _useRhino = false;
    /**
     * Node is the default engine. PhantomJS runs only when both this and _useRhino are false.
     */
    private boolean _useNode = true;
    private String _saveFile;
    private String _pwd;
    private boolean _streamOutput;
    private boolean _watchMode;


    /**
     * Builds to target file from source file.
     * @param inputFile Path to input SASS file. (Can also be a folder containing SASS).
     * @param outputFile Path to output CSS file. (Can also be a folder containing CSS).
     */
    public void execute(String inputFile, String outputFile) {
        // The options file is prepared once, before any build, because every engine is given its
        // path.
        _configProvider.prepareConfigFile();
        File input = new File(inputFile);
        if (input.isDirectory()) {
            // Each SASS file becomes a CSS file with the same base name inside outputFile, which
            // is treated as a folder. For example, "main.scss" is built to "outputFile/main.css".
            for (File scssFile : FileUtil.getAllFilesByExtension(input.getAbsolutePath(), ".scss")) {
                String name = scssFile.getName();
                name = name.replace(".scss", ".css");
                File output = new File(outputFile, name);
                runBuild(PathUtil.getCanonicalPath(scssFile), PathUtil.getCanonicalPath(output));
            }
        } else {
            runBuild(inputFile, outputFile);
        }
    }


    /**
     * Runs Fashion build from Java code.
     *
     * @param inputFile Path to input SASS file. (Can also be a folder containing SASS).
     * @param outputFile Path to output CSS file. (Can also be a folder containing CSS).
     */
    @SuppressWarnings({ "UnusedDeclaration", "JavaDoc" })
    public void runBuild(String inputFile, String outputFile) {
        // Rhino takes precedence over Node, and Node over PhantomJS.
        if (this.getUseRhino()) {
            runBuildRhino(inputFile, outputFile);
        } else if (getUseNode()) {
            runBuildNode(inputFile, outputFile);
        } else {
            runBuildPhantom(inputFile, outputFile);
        }
    }


    private void runBuildPhantom(String inputFile, String outputFile) {
        String baseDir = Locator.getBaseDir(FashionCommand.class);
        String script = PathUtil.join(baseDir, "phantom-sass-compiler.js");


        PhantomJsRunner runner = new PhantomJsRunner();
        runner.setStreamOutput(true);
        // The compiler script takes positional arguments in this order: input, output, options
        // file, then the optional save file.
        List<String> args = CollectionUtil.wrap(script,
                PathUtil.getCanonicalPath(inputFile),
                PathUtil.getCanonicalPath(outputFile),
                PathUtil.getCanonicalPath(_configProvider.getOptionsFile()));

        if (!StringUtil.isNullOrEmpty(getSaveFile())) {
            // Only pass the save file along if it already exists
            String savePath = PathUtil.getCanonicalPath(getSaveFile());
            if (PathUtil.exists(savePath)) {
                args.add(savePath);
            }
        }
        // If no pwd is set, the process runs in the base directory.
        String pwd = StringUtil.defaultString(getPwd(), baseDir);
        runProcess(runner, args, pwd);
    }


    private void runBuildNode(String inputFile, String outputFile) {
        // Node output is always streamed, whatever the caller set before.
        setStreamOutput(true);
        String baseDir = Locator.getBaseDir();
        String script = PathUtil.join(baseDir, "js/node_modules/fashion/fashion.js");

        NodeRunner runner = new NodeRunner();
        runner.setDebug(getDebug());
        // Options come first. The input and output paths are appended last.
        List<String> args = CollectionUtil.wrap(script,
                getWatchMode() ? "watch" : "compile",
                "--cfg",
                PathUtil.getCanonicalPath(_configProvider.getOptionsFile()));

        // Debug mode passes "--inspect true" so the build can be inspected from devtools.
        if (getDebug()) {
            args.add("--inspect");
            args.add("true");
        }
        if (!StringUtil.isNullOrEmpty(getSaveFile())) {
            // Only pass the save file along if it already exists
            String savePath = PathUtil.getCanonicalPath(getSaveFile());
            if (PathUtil.exists(savePath)) {
                args.add("-saveFile");
                args.add(savePath);
            }
        }
        args.add(PathUtil.getCanonicalPath(inputFile));
        args.add(PathUtil.getCanonicalPath(outputFile));

        String pwd = StringUtil.defaultString(getPwd(), baseDir);
        runProcess(runner, args, pwd);
    }


    /**
     * Runs the fashion build.
     *
     * @param runner Object responsible for running fashion.
     * @param args Command Args
     */
    private void runProcess(BaseExternalCommandRunner runner, List<String> args, String pwd) {
        // This replaces any stream setting made on the runner before this call.
        runner.setStreamOutput(getStreamOutput());
        ExternalProcess proc = runner.spawn(args.toArray(new String[args.size()]), pwd);

        try {
            proc.waitFor();
            // Exit code 130 is not treated as a failure
            if (proc.getExitCode() != 0 && proc.getExitCode() != 130) {
                // The generic handler below catches this and rethrows it through
                // BasicException.raise.
                throw new ExBuild("Fashion build exited with code : " + proc.getExitCode());
            }
        } catch (ExInterrupted ex) {
            // Interrupted; stop quietly
            ObjectUtil.ignore(ex);
        } catch (Exception ex) {
            // Interrupting the waiting thread, as a watch token does, ends the build quietly here.
            // The finally block still destroys the child process.
            if (ex instanceof InterruptedException) {
                // Interrupted; stop quietly
                ObjectUtil.ignore(ex);
            } else {
                throw BasicException.raise(ex);
            }
        } finally {
            _logger.debug("Stopping fashion process...");
            // Runs on success, failure and interruption alike, so the spawned process is always
            // destroyed when this call returns.
            proc.destroy();
        }
    }

    /**
     * Sets the type of output for the compiler.
     *
     * @param outputType The type of output. Defaults to "css". The other
     *     option is "json".
     */
    @Doc("Set the type of output (css or json). Defaults to css.")
    public void setOutputType(String outputType) {
        _outputType = outputType;
    }


    /**
     * Gets an instance of a FashionHost.
     *
     * @return an instance of a FashionHost.
     */
    public FashionHost getFashionHost() {
        // Created lazily and reused, so a folder build shares one host across all files.
        if (_fashion == null) {
            _fashion = new FashionHost();
        }
        return _fashion;
    }


    /**
     * Executes the fashion command using the internal Rhino engine/
     *
     * @param inputFile Location of input SASS file.
     * @param outputFile Location of output CSS file.
     */
    public void runBuildRhino(String inputFile, String outputFile) {
        // The options file path is set again before every Rhino build.
        getFashionHost().setConfigFilePath(PathUtil.getCanonicalPath(_configProvider.getOptionsFile()));
        getFashionHost().processToFile(inputFile, outputFile, _outputType);
    }


    /**
     * Gets whether to use the internal Rhino engine or not.
     *
     * @return a value indicating whether to use the internal rhino engine.
     */
    public boolean getUseRhino() {
        return _useRhino;
    }


    /**
     * Sets whether to use the internal Rhino engine or not.
     *
     * @param useRhino use the internal Rhino engine.
     */
    @Private
    @Doc("use rhino to run fashion")
    public void setUseRhino(boolean useRhino) {
        _useRhino = useRhino;
    }


    /**
     * Split, slicer, compress, config file, debug and symbols are kept in the config provider.
     * Save file, pwd, stream output and watch mode are held on the command itself.
     */
    public int getSplit() {
        return _configProvider.getSplit();
    }

    public void setSplit(int split) {
        _configProvider.setSplit(split);
    }

    public boolean getSlicer() {
        return _configProvider.getSlicer();
    }

    @Private
    @Doc("Use to allow known slicer artifacts to be included in the build")
    public void setSlicer(boolean slicer) {
        _configProvider.setSlicer(slicer);
    }

    public boolean getCompress() {
        return _configProvider.getCompress();
    }

    public void setCompress(boolean compress) {
        _configProvider.setCompress(compress);
    }

    /**
     * The save file is passed to the external runners only if it already exists. The Rhino path
     * ignores it.
     */
    public String getSaveFile() {
        return _saveFile;
    }

    public void setSaveFile(String saveFile) {
        _saveFile = saveFile;
    }

    public String getConfigFile() {
        return _configProvider.getConfigFile();
    }

    public void setConfigFile(String configFile) {
        _configProvider.setConfigFile(configFile);
    }

    public String getPwd() {
        return _pwd;
    }

    public void setPwd(String pwd) {
        _pwd = pwd;
    }


    public boolean getUseNode() {
        return _useNode;
    }

    @Doc("Use node to run fashion")
    public void setUseNode(boolean useNode) {
        _useNode = useNode;
    }


    public boolean getDebug() {
        return _configProvider.getDebug();
    }

    @Doc("Enables debugging of fashion build using Chrome devtools.")
    public void setDebug(boolean debug) {
        _configProvider.setDebug(debug);
    }

    public boolean getStreamOutput() {
        return _streamOutput;
    }

    public void setStreamOutput(boolean streamOutput) {
        _streamOutput = streamOutput;
    }


    /**
     * Selects the "watch" rather than the "compile" mode of the Node script. The other engines
     * ignore it.
     */
    public boolean getWatchMode() {
        return _watchMode;
    }


    public void setWatchMode(boolean watchMode) {
        _watchMode = watchMode;
    }

    public boolean getSymbols() {
        return _configProvider.getSymbols();
    }

    @Doc("Enables exception stack traces for scss code.")
    public void setSymbols(boolean symbols) {
        _configProvider.setSymbols(symbols);
    }
}
