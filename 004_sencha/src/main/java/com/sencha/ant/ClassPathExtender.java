/*
 * Extends the class path seen by the current thread with jar files named by nested jar elements.
 * Each element only records its path string. At execute, each path is expanded for Ant properties,
 * resolved against the project base directory and turned into a file URL. All the URLs then go
 * into one new URLClassLoader, which becomes the thread's context class loader, so classes loaded
 * later on this thread can see the added jars.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class ClassPathExtender extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private List<String> _jars = new ArrayList<String>();

    public class Jar
    {
        public void setPath(String path) {
            _jars.add(path);
        }
    }

    public Jar createJar() {
        return new Jar();
    }

    protected void doExecute()
    {
        Project proj = getProject();
        ClassLoader currLoader = Thread.currentThread().getContextClassLoader();

        // The existing context loader becomes the parent only when it is a URLClassLoader;
        // otherwise the system class loader is the parent.
        if (!(currLoader instanceof URLClassLoader)) {
            currLoader = ClassLoader.getSystemClassLoader();
        }

        ClassLoader threadLoader = currLoader;

        List<URL> urls = new ArrayList<URL>();

        try {
            for (String path : _jars) {
                path = proj.replaceProperties(path);
                _logger.debug("adding {} to classpath", path);
                URL url = proj.resolveFile(path).toURI().toURL();
                urls.add(url);
            }

            URLClassLoader newLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), threadLoader);
            Thread.currentThread().setContextClassLoader(newLoader);
        } catch (MalformedURLException e) {
            throw BasicException.wrap(e).raise();
        }
    }
}
