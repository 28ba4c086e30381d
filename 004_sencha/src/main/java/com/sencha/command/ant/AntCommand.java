/*
 * Runs an Ant build file through AntRunner, using the file, targets, properties and debug/verbose
 * flags gathered by setters before execute. Targets from setTarget come first and any passed to
 * execute are appended after them; all of them go to the runner with the property map and this
 * command's configuration.
 */
package com.sencha.command.ant;

import com.sencha.ant.AntRunner;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Doc("Invoke Ant with helpful properties back to Sencha Command")
public class AntCommand extends Command
{

    /**
     * Defaults to build.xml, resolved against the working directory.
     */
    private File _antFile = new File("build.xml");
    private List<String> _targets = new ArrayList<String>();
    private Map<String, Object> _props = new HashMap<String, Object>();
    private boolean _debug;
    private boolean _verbose;

    public AntCommand()
    {
    }

    public File getFile()
    {
        return _antFile;
    }

    @Doc("Sets the ant file to execute")
    public void setFile(File filename)
    {
        _antFile = filename;
    }

    @Doc("set properties for the ant script (name:value,...)")
    public void setProps(String props)
    {
        // Pairs are split on commas, then each pair on colons: "a:1,b:2" puts a=1 and b=2. Every
        // pair needs a colon, and any text after a second colon is dropped. A later duplicate key
        // overwrites an earlier one.
        String[] pairs = props.split(",");
        for (String pair : pairs) {
            String[] tuple = pair.split(":");
            _props.put(tuple[0], tuple[1]);
        }
    }

    @Doc("target(s) to execute within the ant script (comma separated)")
    public void setTarget(String target)
    {
        for (String t : target.split(",")) {
            _targets.add(t);
        }
    }

    @Doc("enables ant debugging")
    public void setDebug(boolean enable)
    {
        _debug = enable;
    }

    @Doc("enables ant verbose debugging")
    public void setVerbose(boolean enable)
    {
        _verbose = enable;
    }

    @Override
    public void execute(String... targets)
    {
        AntRunner runner = new AntRunner();
        runner.setConfiguration(getConfiguration());
        if (_debug) {
            runner.setDebug();
        }
        if (_verbose) {
            runner.setVerbose();
        }
        // Appends to the field list, so targets set earlier still run first.
        _targets.addAll(Arrays.asList(targets));

        runner.run(_antFile, _targets.toArray(new String[_targets.size()]), _props);
    }
}
