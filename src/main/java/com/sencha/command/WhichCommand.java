/*
 * Prints the base directory of the running Sencha Cmd and can also write it to a property file as
 * property=dir. Inside an application it first asserts version compatibility, so a mismatched Cmd
 * raises before anything is printed.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;

@Doc("Displays the path to the current version of Sencha Cmd")
public class WhichCommand extends Command
{

    private String _output;

    public String getOutput()
    {
        return _output;
    }

    @Doc("Name of an output property file to write the location as a property")
    public void setOutput(String s)
    {
        _output = s;
    }

    public String getProperty()
    {
        return _property;
    }

    @Doc("Name of the property to write to the output property file for the location")
    public void setProperty(String s)
    {
        _property = s;
    }

    @Override
    public void execute()
    {

        SenchaConfigManager configMgr = new SenchaConfigManager();

        if (configMgr.hasApplicationConfig()) {
            // if we're in an app and NOT in the version of Cmd that the app requires, then error out
            SenchaVersionManager.assertCompatibleVersion(configMgr.getConfig());
        }

        String dir = Locator.getBaseDir();
        System.out.println(dir);

        if (_output != null) {
            // Writes a single line; with the default property this is "cmd.dir=" followed by the
            // directory.
            FileUtil.writeFile(new File(_output), _property + "=" + dir + "\n");
        }
    }
    /**
     * Default key, used when setProperty is never called.
     */
    private String _property = "cmd.dir";
}
