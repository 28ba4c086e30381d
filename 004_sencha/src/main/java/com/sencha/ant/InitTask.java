/*
 * Reads the configuration for the project's basedir and copies every entry into Ant properties,
 * naming each one by the optional prefix plus its key. It then stores the Configuration object
 * itself as the "__baseconfig__" property.
 */
package com.sencha.ant;

import com.sencha.command.SenchaConfigManager;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;

import org.apache.tools.ant.PropertyHelper;
import org.slf4j.Logger;

public class InitTask extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _prefix;

    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    @Override
    public void doExecute()
    {
        _logger.debug("Initialize Sencha Cmd{}", _prefix == null ? "" : " with prefix = '" + _prefix + "'");
        String basedir = getProject().getProperty("basedir");
        SenchaConfigManager configMgr = new SenchaConfigManager(basedir);
        final Configuration config = configMgr.getConfig();
        final String prefix = _prefix == null ? "" : _prefix;
        final PropertyHelper propHelp = getPropertyHelper();
        config.each(new Configuration.Each() {
            public boolean each(String key, Object value) {
                // setNewProperty leaves any property that already exists unchanged, so earlier
                // values win over config values. With prefix "app.", the key "dir" becomes
                // property "app.dir".
                propHelp.setNewProperty(prefix + key, value.toString());
                return true;
            }
        });
        _logger.debug("caching config as '__baseconfig__' property");
        PropertyHelper.setProperty(getProject(), "__baseconfig__", config);
    }
}
