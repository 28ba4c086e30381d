package com.sencha.command;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Load a properties file or sets a configuration property")
public class ConfigCommand extends BaseSenchaCommand {

    /**
     * Runs after the -file and -prop options have been applied. The reload makes the changed
     * properties part of the build environment state.
     */
    public void execute() {
        _logger.info("Configuration property changed. Reloading build environment state.");

        getSenchaCommand().loadBuildEnvironment();
    }

    @Doc("The properties file to load")
    public void setFile(String fileName) {
        File file = new File(fileName);

        // A missing file only logs a warning, and the command still goes on to reload.
        if (file.exists()) {
            getSenchaCommand().getCustomConfiguration().load(new File[]{file});
        } else {
            _logger.warn("Config file '{}' not found", fileName);
        }
    }

    @Doc("One or more property names and values to set")
    public void setProp(String propValue) {
        Matcher match = _assignRe.matcher(propValue);
        if (!match.matches()) {
            throw new ExArg("Invalid argument (should be 'prop=value'): {0}", propValue).raise();
        }

        // Properties go into the custom configuration, which is merged into every configuration
        // the root command later takes.
        getSenchaCommand().getCustomConfiguration().set(match.group(1).trim(), match.group(2));
    }

    /**
     * Leading whitespace is dropped, and the split happens at the first '='. The greedy groups
     * keep spaces before '=' and at the end. For example, " a.b = x=1 " gives name "a.b " and
     * value "x=1 "; setProp trims the name. An empty name or value fails to match.
     */
    private static final Pattern _assignRe = Pattern.compile("^\\s*([^=]+)\\s*=\\s*(.+)\\s*$");

    private static Logger _logger = SenchaLogManager.getLogger();
}
