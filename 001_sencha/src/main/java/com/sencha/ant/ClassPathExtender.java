/*
 * Ant task that puts extra jars on the calling thread's context class loader. Nested jar elements
 * call setPath, which appends to a shared list. doExecute then expands project properties in each
 * path and drops jars whose URL the current URLClassLoader already lists. It installs a new
 * URLClassLoader over the remaining jars as the thread's context loader. Every nested element must
 * be processed before doExecute runs, since the list is read only there.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.functional.Action;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class ClassPathExtender extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    // nested element collecting individual jar paths
    public class Jar
    {
        /**
         * Duplicates are kept here; only URLs already on the parent loader are filtered out later.
         */
        public void setPath(String path) {
            _jars.add(path);
        }
    }

    public Jar createJar() {
        return new Jar();
    }
    private List<String> _jars = new ArrayList();


    @Override
    protected void doExecute()
    {
        Project proj = getProject();

        ClassLoader currLoader = Thread.currentThread().getContextClassLoader();
        proj.getCoreLoader();

        ClassLoader myLoader = this.getClass().getClassLoader();
        // A context loader that is not a URLClassLoader cannot report its URLs, so the system
        // loader is used as the parent and, if it is a URLClassLoader, as the source of existing
        // URLs.
        if (!(currLoader instanceof URLClassLoader)) {
            currLoader = ClassLoader.getSystemClassLoader();
        }
        ClassLoader threadLoader = currLoader;

        List<URL> urls = new ArrayList<>();


        URL[] current = new URL[0];
        if (currLoader instanceof URLClassLoader) {
            current = ((URLClassLoader) currLoader).getURLs();
        }
        final Map<URL, Boolean> map = new HashMap<>();
        CollectionUtil.wrap(current).apply(new Action<URL>() {
            @Override
            public void process(URL input) {
                map.put(input, true);
            }
        });

        for (String path : _jars) {
            path = proj.replaceProperties(path);
            URL url = ReflectionUtil.getJarUrl(new File(path));
            _logger.debug("adding {} to classpath", url);
            if (!map.containsKey(url)) {
                urls.add(url);
            }
        }

        // With nothing new to add, the context loader is left unchanged instead of stacking an
        // empty loader on it.
        if (urls.size() > 0) {
            URL[] urlArray = urls.toArray(new URL[urls.size()]);
            URLClassLoader newLoader = new URLClassLoader(urlArray,
                threadLoader);
            Thread.currentThread().setContextClassLoader(newLoader);
        }
    }


}
