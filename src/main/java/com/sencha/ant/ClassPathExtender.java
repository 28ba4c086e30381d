/*
 * Ant task that adds the jars listed in nested jar elements to the current thread's context class
 * loader by wrapping that loader in a new URLClassLoader. Paths stay raw until execution, when
 * project properties are expanded.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ReflectionUtil;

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
   /**
    * Each path set through a nested element is appended to the enclosing task's list.
    */
   public class Jar
   {
      public void setPath(String path) {
         _jars.add(path);
      }
   }

   public Jar createJar() {
      return new Jar();
   }

   @Override
   protected void doExecute() {
      Project proj = getProject();
      
      ClassLoader currLoader = Thread.currentThread().getContextClassLoader();
      ClassLoader projLoader = proj.getCoreLoader();
      ClassLoader taskLoader = this.getClass().getClassLoader();

      List<URL> urls = new ArrayList<URL>();
      URL[] current = new URL[0];

      // Only a URLClassLoader exposes its URLs, and only its own, so jars held by parent loaders
      // are not checked for duplicates.
      if (currLoader instanceof URLClassLoader) {
         current = ((URLClassLoader)currLoader).getURLs();
      }

      final Map<URL, Boolean> map = new HashMap<URL, Boolean>();
      
      CollectionUtil.wrap(current)
         .apply(new CollectionUtil.Action<URL>() {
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
      
      // When there is nothing new to add, the context loader is left as it was.
      if (urls.size() > 0) {
         URL[] urlArray = urls.toArray(new URL[urls.size()]);
         // The new loader chains over the context loader, whatever its kind (on Java 9+ the
         // application loader is not a `URLClassLoader`).
         URLClassLoader newLoader = new URLClassLoader(urlArray, currLoader);
         Thread.currentThread().setContextClassLoader(newLoader);
      }
   }

   private static final Logger _logger = SenchaLogManager.getLogger();

   private List<String> _jars = new ArrayList<String>();
}
