package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A custom Ant task to load properties from a JSON file into the build's Ant
 * properties, optionally with a name prefix.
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
     * Properties already set in Ant are kept. _required is false unless the required attribute
     * is set.
     */
    public void doExecute(){
        Configuration config = new Configuration().loadJson(_file,_prefix,_required);
        for (Map.Entry<String, Object> entry : config.getData().entrySet()) {
            getProject().setNewProperty(entry.getKey(), entry.getValue().toString());
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean   _required;
    private String    _prefix;
    private File      _file;
}
