/*
 * Command that does its work in its setters; execute does nothing. setFile loads an existing file
 * into the shared configuration, and setProp parses a "name=value" argument and sets that one
 * property.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Loads a config file or sets a configuration property")
public class ConfigCommand extends Command {
    public void execute() {
    }

    //<editor-fold desc="Accessors">
    @Doc("Specifies a config file to load")
    public void setFile(String fileName) {
        // A missing file only logs a warning, so the command still goes on.
        File file = new File(fileName);

        if (file.exists()) {
            getConfiguration().load(file);
        } else {
            _logger.warn("Config file '{}' not found", fileName);
        }
    }

    @Doc("Specifies a configuration property and value to set")
    public void setProp(String propValue) {
        // The key stops at the first '=', so the value may contain '='. Example: "x=a=b" sets key
        // "x" to "a=b". Whitespace before the key and after '=' is dropped.
        Matcher match = _assignRe.matcher(propValue);

        if (!match.matches()) {
            throw new ExArg(
                    "Invalid argument (should be 'prop=value'): {0}",
                    propValue).raise();
        }

        getConfiguration().set(match.group(1), match.group(2));
    }

    //</editor-fold>

    private static final Pattern _assignRe =
            Pattern.compile("^\\s*([^=]+)\\s*=\\s*(.+)\\s*$");

    private static Logger _logger = SenchaLogManager.getLogger();
}
