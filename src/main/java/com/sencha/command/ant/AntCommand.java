package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.Arguments;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Invoke Ant with helpful properties back to Sencha Cmd")
public class AntCommand extends Command
{
//
    //
    // Command-Specific Public API
    //

    /**
     * Sets the base directory used to locate the file.
     *
     * @param baseDir The base directory.
     */
    @ConfigKey("buildenvironment.load.dir")
    @Private
    public void setBaseDir(File baseDir)
    {
        _baseDir = baseDir;
    }


    /**
     * Gets the name of the Ant file.
     *
     * @return The name of the Ant file.
     */
    public File getFile()
    {
        return _antFile;
    }


    /**
     * Sets the name of the Ant file.
     *
     * @param filename The name of the Ant file.
     */
    @Doc("The Ant file to execute (default is build.xml)")
    public void setFile(File filename)
    {
        _antFile = filename;
    }


    /**
     * Sets the list of property values to pass to the Ant script.
     *
     * @param props An optionally comma-delimited list of property values.
     */
    @Doc("One or more properties for the Ant script (name=value,...)")
    public void setProps(String props)
    {
        _logger.debug("Parsing options from {}", props);

        for (String pair : props.split(","))
        {
            if (!StringUtil.isNullOrEmpty(pair))
            {
                int colon = pair.indexOf(':');
                int equals = pair.indexOf('=');
                int sep = (colon < 0) ? equals : (equals < 0) ? colon : Math.min(colon, equals);

                String name = (sep < 0) ? pair : pair.substring(0, sep);
                String value = (sep < 0) ? "" : pair.substring(sep + 1, pair.length());

                _props.put(name, value);
            }
        }
    }


    /**
     * Sets the Ant target to execute from the Ant file.
     *
     * @param target The Ant target.
     */
    @Doc("The target(s) to execute from the Ant script (comma separated)")
    public void setTarget(String target)
    {
        _targets.addAll(Arrays.asList(target.split(",")));
    }


    /**
     * Indicates if Ant debugging should be enabled.
     *
     * @param enable {@code true} to enable Ant debugging.
     */
    @Doc("Enables Ant debug level messages")
    public void setDebug(boolean enable)
    {
        _debug = enable;
    }


    /**
     * Indicates if Ant verbose should be enabled.
     *
     * @param enable {@code true} to enable Ant verbose.
     */
    @Doc("Enables Ant verbose level messages")
    public void setVerbose(boolean enable)
    {
        _verbose = enable;
    }


//
    //
    // Sencha Command API
    //

    public void execute(@Doc("The Ant script targets to execute") @Alias("targets") String... targets)
    {
        File file = _antFile;

        if (_baseDir != null && !file.isAbsolute())
        {
            file = new File(_baseDir, file.toString());
        }

        _logger.debug("Loading Ant script {}", file);

        Configuration customConfiguration = getParent(Sencha.class).getCustomConfiguration();
        AntScript script = new AntScript().load(file)
            .apply(customConfiguration)
            .apply("cmd.dir", getConfiguration().get("cmd.dir", String.class));

        if (_debug)
        {
            script.setDebug();
        }

        if (_verbose)
        {
            script.setVerbose();
        }

        script.init();
        script.apply(_props);

        for (String target : targets)
        {
            setTarget(target);
        }

        if (_targets.isEmpty())
        {
            setTarget(script.getDefaultTarget());
        }

        script.execute(_targets);
    }


    @Override
    protected boolean processConfigParam(Arguments arguments, String arg)
    {
        // Detect and handle property overrides
        Matcher match = _setPropRegex.matcher(arg);

        //noinspection SimplifiableIfStatement
        if (match.matches())
        {
            _props.put(match.group(1), match.group(2));

            return true;
        }

        return super.processConfigParam(arguments, arg);
    }

//
    //
    // Instance Members
    //

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final Pattern _setPropRegex = Pattern.compile("^\\-D([^=]+)\\=(.*)$");
    private File _antFile = new File("build.xml");
    private File _baseDir;
    private List<String> _targets = new ArrayList<>();
    private Map<String, Object> _props = new HashMap<>();
    private boolean _debug;
    private boolean _verbose;
}
