/*
 * Resolves a page, given as a URL or a string, to a list of dependency entries, each holding a
 * path and a class name. The string forms parse the text into a URL and delegate to the URL form.
 * Any exception is caught and, unless mustSucceed is set, turned into a null result; otherwise it
 * is raised wrapped as a BasicException.
 */
package com.sencha.tools.compiler;

import com.sencha.exceptions.BasicException;
import com.sencha.util.Locator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DependencyEvaluator 
{
        public final static String DEPENDENCY_RUNNER_FILE_NAME = "dependencies.js";
        
        public class Dependency
        {
                public String path;        
                public String className;
        }
        
        public List<Dependency> evaluate(URL uri) 
        {
                return evaluate(uri, false);
        }
        
        public List<Dependency> evaluate(URL uri, boolean mustSucceed) 
        {
                List<Dependency> deps = new ArrayList<Dependency>();

                try
                {
                        File tmpFile = File.createTempFile("dependencies-", ".json"); 
                        // The argument array lists the runner script path, the page URL and the
                        // temporary output file path, in that order.
                        String[] args = new String[] { DEPENDENCY_RUNNER_FILE.getAbsolutePath() , uri.toString(), tmpFile.getAbsolutePath() };
                }
                catch(Exception ex)
                {
                        // Returning null, not an empty list, tells callers that evaluation failed.
                        if ( mustSucceed )
                                throw BasicException.wrap(ex).raise();
                        deps = null;
                }

                return deps;
        }

        public List<Dependency> evaluate(String page) 
        {
                return evaluate(page, false);
        }
        
        public List<Dependency> evaluate(String page, boolean mustSucceed) 
        {
                try
                {
                        // A malformed page string throws here and is handled like a failure in the
                        // URL form.
                        URL url = new URL(page);
                        return evaluate(url, mustSucceed);
                }
                catch(Exception ex)
                {
                        if ( mustSucceed )
                                throw BasicException.wrap(ex).raise();
                }
                
                return null;
        }
        
        /**
         * Resolved once, at class load, against the base directory reported by Locator.
         */
        public static final File DEPENDENCY_RUNNER_FILE = new File(Locator.getBaseDir(), "dependencies.js");
        
}
