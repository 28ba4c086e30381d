/*
 * Finds extension folders and builds Extension objects for them, then exposes one ServiceLoader of
 * CommandProvider per extension, each using that extension's class loader. The extension list and
 * the provider collection are each computed once. The provider collection is a separate list, so
 * extensions added or removed after it is built do not change it.
 */
package com.sencha.command.extensions;

import com.sencha.cli.CommandProvider;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Locator;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

/**
 * Scans its directory and the user's extensions folder for extensions on first use and keeps the
 * list. Add and remove change only that in-memory list.
 */
public class ExtensionLoader {
    private static final Logger _logger = SenchaLogManager.getLogger();
    private File _directory;
    private Collection<ServiceLoader<CommandProvider>> _commandProviders;
    private List<Extension> _extensions;

    public ExtensionLoader(File dir) {
        _directory = dir;
    }
    
    public void add(Extension ext) {
        // Ensures the list exists and is already scanned, so the added entry is kept alongside the
        // scanned ones.
        getExtensions();
        _extensions.add(ext);
    }
    
    public void remove(Extension ext) {
        getExtensions();
        _extensions.remove(ext);
    }
    
    public List<Extension> getExtensions() {
        if (_extensions == null) {
            _extensions = scan(_directory);
            // Extensions installed by "package install" are in the user's folder.
            File userDir = Locator.getUserDir("extensions");
            if (userDir.isDirectory()) {
                _extensions.addAll(scan(userDir));
            }
        }
        return _extensions;
    }
    
    /**
     * A child counts as an extension only if it is a folder holding sencha.cfg, extension.json,
     * package.json or .sencha/package/sencha.cfg, checked in that order. Plain files and other
     * folders are skipped.
     */
    public static List<Extension> scan(File extensionDir) {
    	_logger.debug("Scanning for extensions in {}", extensionDir);
    	return CollectionUtil.wrap(extensionDir.listFiles()).filter(new CollectionUtil.Filter<File>() {
            @Override
            public boolean test(File input) {
                File abs = input.getAbsoluteFile();
                _logger.trace("Checking extension at {}", abs);
                if (! input.isDirectory()) {
                    return false;
                }
                File f = new File(abs, "sencha.cfg");
                if (f.exists()) {
                    return true;
                }
                f = new File(abs, Extension.JSON_FILENAME);
                if (f.exists()) {
                    return true;
                }
                f = new File(abs, "package.json");
                if (f.exists()) {
                    return true;
                }                
                f = new File(abs, ".sencha/package/sencha.cfg");
                return f.exists();
            }
        }).transform(new CollectionUtil.Func<File, Extension>() {
			@Override
			public Extension map(File dir) {
				return new Extension(dir);
			}
		});
    }

    /**
     * Built once from the extensions known at the first call. ServiceLoader is lazy, so providers
     * are found and instantiated only when each loader is iterated.
     */
    public Collection<ServiceLoader<CommandProvider>> getCommandProviders() {
        if (_commandProviders == null) {
            _logger.debug("Loading CommandProviders");
            _commandProviders = CollectionUtil.wrap(getExtensions()).transform(new CollectionUtil.Func<Extension, ServiceLoader<CommandProvider>>() {
				@Override
				public ServiceLoader<CommandProvider> map(Extension i) {
	                return ServiceLoader.load(CommandProvider.class, i.getExtensionClassLoader());
	            }
            });
        }
        return _commandProviders;
    }
}
