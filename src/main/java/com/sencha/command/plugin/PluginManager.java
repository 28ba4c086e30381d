/*
 * Keeps an ordered list of Ant script plugins and runs named targets across them. Plugins enter
 * the list by scanning folders for *.plugin.xml files in name order, or by loading one file at the
 * end or the front. Each is given the current configuration and runs its init-plugin target when
 * it has one. The list order then decides execution: front to back or back to front, on every
 * plugin supporting a target or only on the first. Property maps can be applied to or cleared from
 * all loaded plugins at once.
 */
package com.sencha.command.plugin;

import com.sencha.ant.AntScript;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configurable;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class PluginManager implements Configurable {

    /**
     * Pushes the properties into each plugin already loaded; plugins loaded later do not receive
     * them.
     */
    public <T> PluginManager apply(Map<String, T> props) {
        for (AntScript plugin : _plugins) {
            plugin.apply(props);
        }
        return this;
    }

    /**
     * Only the map's keys matter; the values are ignored.
     */
    public <T> PluginManager clear(Map<String, T> props) {
        return clear(props.keySet());
    }

    public PluginManager clear(Collection<String> props) {
        for (AntScript plugin : _plugins) {
            plugin.clear(props);
        }
        return this;
    }

    public PluginManager clear(String... props) {
        return clear(Arrays.asList(props));
    }

    @Override
    public Configuration getConfiguration() {
        return _config;
    }

    @Override
    public void setConfiguration(Configuration config) {
        _config = config;
    }

    public enum Direction {
        FORWARD, REVERSE
    }

    public enum Which {
        ALL, FIRST; // applies only to execute* methods

        public boolean isAll() {
            return this == ALL;
        }

        public boolean isFirst() {
            return this == FIRST;
        }
    }

    /**
     * Execute targets on the plugins. With {@link Which#FIRST FIRST}, each
     * target is executed only by the first plugin that supports it.
     *
     * @param targets The targets to execute.
     *
     * @return This {@link PluginManager PluginManager}.
     */
    public PluginManager execute(
        Direction direction, Which which, String... targets) {

        boolean forwards = (direction == Direction.FORWARD);
        String[] remainingTargets = targets; // we will revise for "first"
        // remainingList tracks targets not yet run; it only shrinks in FIRST mode, where
        // remainingTargets is rebuilt from it so later plugins are asked only about what is left.
        List<String> remainingList = new ArrayList<String>(Arrays.asList(targets));

        if (which.isAll()) {
            _logger.debug("Invoking {} on all plugins...", StringUtil.join(targets, ","));
        }

        for (int size = _plugins.size(), index = 0; index < size; ++index) {
            // Reverse mode maps index to size - index - 1, so with three plugins the positions
            // visited are 2, 1, 0.
            AntScript plugin = _plugins.get(forwards ? index : size - index - 1);
            String[] supportedTargets = plugin.getSupportedTargets(remainingTargets);

            if (supportedTargets.length == 0) {
                _logger.debug("Skipping plugin ({}) - no supported targets: {}",
                    plugin.getAntFilePath(), StringUtil.join(remainingTargets, ","));
            } else {
                _logger.debug("Invoking plugin ({}) - supported targets: {}",
                    plugin.getAntFilePath(), StringUtil.join(supportedTargets, ","));

                plugin.execute(supportedTargets);

                if (which.isFirst()) {
                    // Example with FIRST forwards and targets a,b: plugin one supports a and runs
                    // it, leaving b; plugin two is then asked only about b. In reverse, a plugin
                    // supporting both runs them and the loop stops early.
                    remainingList.removeAll(Arrays.asList(supportedTargets));
                    if (remainingList.isEmpty()) {
                        break;
                    }
                    remainingTargets = remainingList.toArray(new String[remainingList.size()]);
                }
            }
        }

        // Only FIRST mode can fail here: targets no plugin supported are logged and raised as an
        // ExArg, after the plugins that supported other targets have already run them.
        if (which.isFirst() && !remainingList.isEmpty()) {
            String message = StringUtil.join(remainingList, ",");
            if (remainingList.size() == 1) {
                // if we have only one target it must not have been found
                message = "Target could not be executed (no plugin found): " + message;
            } else {
                message = "Some targets could not be executed (no plugin found): " + message;
            }
            _logger.error(message);
            new ExArg(message).raise();
        }
        return this;
    }

    public PluginManager execute(String... targets) {
        return execute(Direction.FORWARD, Which.ALL, targets);
    }

    public PluginManager executeReverse(String... targets) {
        return execute(Direction.REVERSE, Which.ALL, targets);
    }

    public PluginManager executeFirst(String... targets) {
        return execute(Direction.FORWARD, Which.FIRST, targets);
    }

    public PluginManager executeReverseFirst(String... targets) {
        return execute(Direction.REVERSE, Which.FIRST, targets);
    }

    public PluginManager load(File file) {
        AntScript plugin = loadPlugin(file);
        if (plugin != null) {
            _plugins.add(plugin);
        }
        return this;
    }

    /**
     * Putting the plugin at the front makes it run first in forward order and last in reverse.
     */
    public PluginManager loadFirst(File file) {
        AntScript plugin = loadPlugin(file);
        if (plugin != null) {
            _plugins.add(0, plugin);
        }
        return this;
    }

    public PluginManager scan(File... dirs) {

        for (File dir : dirs) {
            if (!dir.exists()) {
                _logger.debug("Cannot scan for plugins - no such folder: {}", dir.getAbsolutePath());
                continue;
            }

            _logger.debug("Scanning for plugins in folder: {}", dir.getAbsolutePath());

            // listFiles returns null when the path is not a readable directory; sorting by name
            // then gives a fixed load order.
            File[] files = dir.listFiles(_pluginFileFilter);
            if (files != null && files.length > 0) {
                Arrays.sort(files, _fileNameComparator);
                for (File file : files) {
                    load(file);
                }
            }
        }

        return this;
    }

    /**
     * Returns the live list, so changes made through it alter which plugins later calls reach.
     */
    public List<AntScript> getPlugins() {
        return _plugins;
    }

    private AntScript loadPlugin(File file) {
        // A missing file yields null, which load and loadFirst treat as nothing to add.
        if (!file.exists()) {
            _logger.debug("Plugin not found: {}", file.getAbsolutePath());
            return null;
        }

        _logger.debug("Loading plugin: {}", file.getAbsolutePath());

        AntScript plugin = new AntScript()
            .load(file)
            .loadSenchaCmd()
            .apply(_config);

        if (plugin.hasTarget("init-plugin")) {
            _logger.debug("Initializing plugin...");
            plugin.execute("init-plugin");
        }
        return plugin;
    }
    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final Comparator<File> _fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            String name1 = file1.getName();
            String name2 = file2.getName();
            // Plain String comparison, so it is case-sensitive: "B.plugin.xml" sorts before
            // "a.plugin.xml".
            return name1.compareTo(name2);
        }
    };
    private static final FileFilter _pluginFileFilter = new FileFilter() {
        // Requires at least one character before .plugin.xml and ignores case, so "Foo.PLUGIN.XML"
        // matches but ".plugin.xml" alone does not.
        Pattern _pluginRe = Pattern.compile(".+\\.plugin\\.xml$", Pattern.CASE_INSENSITIVE);

        @Override
        public boolean accept(File file) {
            if (file.isFile() && _pluginRe.matcher(file.getName()).matches()) {
                return true;
            }
            _logger.trace("Skipping file (not a plugin): {}", file);
            return false;
        }
    };
    private final List<AntScript> _plugins = new ArrayList<AntScript>();
    private Configuration _config;
}
