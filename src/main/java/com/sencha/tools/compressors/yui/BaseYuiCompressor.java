package com.sencha.tools.compressors.yui;

import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.Compressor;
import com.sencha.util.Locator;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;

public abstract class BaseYuiCompressor implements Compressor {
	private final static Logger _logger = SenchaLogManager.getLogger();

	private static URLClassLoader _jarClassLoader;

	/**
	 * Returns the loader that YUI compressor classes must be reached through. Callers only touch
	 * those classes by reflection.
	 */
	public static URLClassLoader getYuiClassLoader() {
		try {

			// Keeps only class path entries whose names contain "compressor".
			URLClassLoader cl = ReflectionUtil
					.getFilteredClassLoader(new SubstringFilter(new String[] { "compressor" })
							.setInclusive(true));

			// Nothing found on the class path: look for the jar under
			// lib/ or ../lib/ relative to the base directory
			if (cl.getURLs().length == 0) {

				// The base dir is given without a trailing separator, so it is joined as a File.
				String path = new File(Locator.getBaseDir(),
						"lib/yuicompressor-2.4.7.jar").getPath();
				if (!new File(path).exists()) {
					path = new File(Locator.getBaseDir(),
							"../lib/yuicompressor-2.4.7.jar").getPath();
				}
				if (!new File(path).exists()) {
					throw new ExNotFound("Unable to determine yuicompressor path").raise();
				}

				String loadUrl = new File(path).toURI().toURL().toString();
				_logger.debug("Load url is {}", loadUrl);
				// With a null parent, this loader sees only the jar and bootstrap classes. Classes
				// it loads differ from same-named ones on the application class path.
				synchronized (BaseYuiCompressor.class) {
					if (_jarClassLoader == null) {
						_jarClassLoader = new URLClassLoader(new URL[] { new URL(loadUrl) }, null);
					}
					cl = _jarClassLoader;
				}

			}
			return cl;
		} catch (MalformedURLException e) {
			throw new ExBuild(e,"Failed to compress input").raise();
		}
	}

}
