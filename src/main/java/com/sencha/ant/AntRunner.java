/*
 * Runs targets of an Ant build file in the current process. Callers can set the Ant message level
 * directly or derive it from the current log level, and can attach a Configuration. Each run call
 * builds a fresh Project and routes its output and error streams into this class's logger. It then
 * sets the base directory and properties, parses the build file and runs the requested targets in
 * order. The convenience overloads all lead to the four-argument array form.
 */
package com.sencha.ant;

import com.sencha.command.ConfigurationResolver;
import com.sencha.logging.LoggerErrorStream;
import com.sencha.logging.LoggerInfoStream;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.slf4j.Logger;

public class AntRunner
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private Configuration _config = null;

    /**
     * Ant message level given to the DefaultLogger on each run. It starts at MSG_INFO.
     */
    public int DebugLevel = Project.MSG_INFO;

    public void setDebug() { DebugLevel = Project.MSG_DEBUG; }

    public void setVerbose() { DebugLevel = Project.MSG_VERBOSE; }

    /**
     * FINEST or FINER maps to verbose, FINE to debug, INFO to info, WARNING to warn and SEVERE to
     * error. Any other level, such as CONFIG, leaves DebugLevel unchanged.
     */
    public void syncDebugLevelWithLogging()
    {
        Level lvl = SenchaLogManager.getLogLevel();
        if (lvl == Level.FINEST || lvl == Level.FINER) {
            DebugLevel = Project.MSG_VERBOSE;
        } else if (lvl == Level.FINE) {
            DebugLevel = Project.MSG_DEBUG;
        } else if (lvl == Level.INFO) {
            DebugLevel = Project.MSG_INFO;
        } else if (lvl == Level.WARNING) {
            DebugLevel = Project.MSG_WARN;
        } else if (lvl == Level.SEVERE) {
            DebugLevel = Project.MSG_ERR;
        }
    }

    public void setConfiguration(Configuration config) {
        _config = config;
    }

    public Configuration getConfiguration() {
        return _config;
    }

    public void run(File antFile, String target, Map<String,Object> properties, File workingDirectory) {
        this.run(antFile, new String[] { target }, properties, workingDirectory);
    }

    public void run(File antFile, String target, Map<String,Object> properties) {
        this.run(antFile, target, properties, null);
    }

    public void run(File antFile, String[] target, Map<String,Object> properties) {
        this.run(antFile, target, properties, null);
    }

    /**
     * A null workingDirectory means the folder that contains the build file. The targets run in
     * array order.
     */
    public void run(File antFile, String[] target, Map<String,Object> properties, File workingDirectory)
    {
        BuildLogger logger = new DefaultLogger();
        File absAntFile = antFile.getAbsoluteFile();
        String baseDir = Locator.getBaseDir();
        final Map<String,Object> antProps = new HashMap<String,Object>();

        logger.setMessageOutputLevel(DebugLevel);

        OutputStream outStream = new LoggerInfoStream(_logger);
        OutputStream errStream = new LoggerErrorStream(_logger);

        logger.setErrorPrintStream(new AntOutputStream(errStream));
        logger.setOutputPrintStream(new AntOutputStream(outStream));

        Project proj = new Project();
        proj.addBuildListener((BuildListener)logger);
        // init runs before any property is set, so the project's standard setup is in place first.
        proj.init();
        proj.setProperty("ant.file", absAntFile.getAbsolutePath());
        proj.setProperty("ant.home", PathUtil.getAbsolutePath(baseDir, "lib"));

        if (workingDirectory == null) {
            workingDirectory = absAntFile.getParentFile();
        }
        proj.setBaseDir(workingDirectory);

        Vector<String> vector = new Vector<String>();
        for (String t : target) {
            vector.add(t);
        }

        PropertyHelper.setProperty(proj, "senchadir", ConfigurationResolver.SENCHA_DIR);

        Configuration config = getConfiguration();
        if (config != null) {
            // Configuration values are stored as strings. Caller properties are copied afterwards
            // with their raw values and replace a config value with the same key: config dir=a
            // plus a property dir=b yields b.
            config.each(new Configuration.Each() {
                public boolean each(String key, Object value) {
                    if (!antProps.containsKey(key)) {
                        antProps.put(key, value.toString());
                    }
                    return true;
                }
            });
        }

        if (properties != null) {
            for (Map.Entry<String,Object> entry : properties.entrySet()) {
                antProps.put(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String,Object> entry : antProps.entrySet()) {
            if (_logger.isTraceEnabled()) {
                _logger.trace("applying ant property => {} : {}", entry.getKey(), entry.getValue());
            }
            PropertyHelper.setProperty(proj, entry.getKey(), entry.getValue());
        }

        // Set even when no configuration is attached, in which case the value is null.
        PropertyHelper.setProperty(proj, "__baseconfig__", config);

        // Properties are set before the build file is parsed, so property references in it see
        // them; a property task in the file does not replace a property that already exists.
        ProjectHelper.configureProject(proj, antFile);
        proj.executeTargets(vector);
    }

    /**
     * A PrintStream with no added behavior; it wraps the logger-backed streams for the
     * DefaultLogger.
     */
    public class AntOutputStream extends PrintStream {
        public AntOutputStream(OutputStream out) {
            super(out);
        }
    }
}
