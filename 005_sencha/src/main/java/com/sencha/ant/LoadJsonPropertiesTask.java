package com.sencha.ant;

import com.sencha.command.SenchaConfigManager;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;

import java.io.File;

import org.slf4j.Logger;

/**
 * A custom Ant task to load properties from a JSON file into the Sencha
 * configuration, optionally with a name prefix.
 * @see BaseAntTask
 */
public class LoadJsonPropertiesTask extends BaseAntTask {

    public void setFile(File file){
        _file = file;
    }

    public void setPrefix(String prefix){
        _prefix = prefix;
    }

    public void setRequired(boolean required){
        _required = required;
    }

    /**
     * Properties go into the Sencha configuration, not into Ant properties. _required is false
     * unless the required attribute is set.
     */
    public void doExecute(){
        Configuration config = new SenchaConfigManager().getConfig();
        config.loadJson(_file,_prefix,_required);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean   _required;
    private String    _prefix;
    private File      _file;
}
