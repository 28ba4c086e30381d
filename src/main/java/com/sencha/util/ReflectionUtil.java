/*
 * Reflection and class path helpers: loading and instantiating classes by name, invoking methods,
 * and finding where this library was loaded from so its bundled resources can be listed and copied
 * to disk. That location comes from the URL of this class's own .class file (TargetResource),
 * which is either a "jar:" URL or a file in a class folder. getLoadPath, getPathToSenchaJar and
 * loadedFromJar read it, and listAllResources picks jar entries or a directory walk to match.
 * Reflection failures are rethrown as ExReflect.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExDuplicate;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExReflect;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.lang.annotation.Annotation;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

public class ReflectionUtil
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public static Class loadClass(String name, ClassLoader loader) 
    {
        Class cls;
        
        try 
        {
            cls = loader.loadClass(name);
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
        
        return cls;
    }
            
    public static Class loadClass(String name)
    {        
        return loadClass(name, ReflectionUtil.class.getClassLoader());
    }
    
    /**
     * Uses the no-argument constructor through Class.newInstance; loading or construction failures
     * come back as ExReflect.
     */
    public static <T> T newInstance(String name, ClassLoader loader)
    {
        T instance;
        
        try 
        {
            Class cls = loadClass(name, loader);
            instance = (T)cls.newInstance();
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
        
        return instance;
    }
        
    /**
     * Picks the single public constructor compatible with argClasses, then calls it with args. A
     * null entry in argClasses matches any parameter type, and parameters beyond argClasses are
     * accepted only when they are arrays. With argClasses {String}, a constructor (Object,
     * String[]) matches while (String, int) does not.
     */
    public static <T> T newInstance(
        String name, ClassLoader loader, Object[] args, Class[] argClasses)
    {
        T instance;
        
        try 
        {
            Class cls = loadClass(name, loader);
            Constructor[] ctors = cls.getConstructors();
            
            Constructor ctorMatch = null;
            
            // find a ctor with matching args
            for (Constructor ctor : ctors) 
            {
                Class[] params = ctor.getParameterTypes();

                boolean match = params.length >= argClasses.length;
                for (int i = 0; i < params.length; i++) 
                {
                    Class pc = params[i];
                    if (i < argClasses.length) 
                    {
                        Class ac = argClasses[i];
                        if (ac != null &&!pc.isAssignableFrom(ac))
                        {
                            _logger.trace("cannot assign {} from {}", 
                                pc.getName(), ac.getName());
                            match = false;
                            break;
                        }
                    }
                    else if (!pc.isArray()) 
                    {
                        match = false;
                        break;
                    }                    
                }

                if (match) 
                {
                    // A second compatible constructor is ambiguous. This ExDuplicate, like the
                    // ExNotFound below, is thrown inside the try and so reaches the caller wrapped
                    // in ExReflect.
                    if (ctorMatch != null)
                        throw new ExDuplicate("Duplicate matches for constructor");

                    _logger.trace("match found");
                    ctorMatch = ctor;
                }
            }
            
            if (ctorMatch == null) 
                throw new ExNotFound("Failed to find appropriate constructor");
            
            instance = (T)ctorMatch.newInstance(args);
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
        
        return instance;
    }

    public static Object invoke(Object obj, String method, Object[] args, Class[] types) 
    {
        try 
        {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // equal types exactly.
            Method m = obj.getClass().getMethod(method, types);
            return m.invoke(obj, args);
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
    }
    
    public static Object invoke(Object obj, String method, Object[] args) 
    {
        try 
        {
            Method m = obj.getClass().getMethod(method);
            return m.invoke(obj, args);
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
    }       
    
    /**
     * Builds a loader over those class path entries of this class's URLClassLoader whose URL text
     * passes filters. Its parent is null, so classes outside those entries come only from the
     * bootstrap loader, not from the application class path. When this class was loaded by another
     * kind of loader, the result has no entries.
     */
    public static URLClassLoader getFilteredClassLoader(
        Filter<String> filters) 
    {
        URLClassLoader loader;
        
        try 
        {
            List<URL> paths = new ArrayList<>();
            ClassLoader classLoader = ReflectionUtil.class.getClassLoader();

            if (classLoader instanceof URLClassLoader) 
            {
                URL[] parts = ((URLClassLoader) classLoader).getURLs();

                for (URL part : parts) 
                {
                    if (_logger.isTraceEnabled()) 
                    {
                        _logger.trace("checking classpath entry : {}", part);
                    }
                    
                    // Entries are compared by their full URL text, such as "file:/app/lib/x.jar".
                    if (filters.isIncluded(part.toString()))
                    {
                        if (_logger.isTraceEnabled()) 
                        {
                            _logger.trace("found classpath match : {}", part);
                        }
                        paths.add(part);
                    }
                }

                loader = new URLClassLoader(paths.toArray(
                    new URL[paths.size()]), null);
            }
            else 
            {
                loader = new URLClassLoader(new URL[] {}, null);     
            }
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
        
        return loader;
    }
    
    /**
     * Returns the folder that holds the jar, or the class path root folder. For
     * "file:/opt/t/lib/t.jar!/com/sencha/util/ReflectionUtil.class", the "!/" part is removed and
     * the jar name blanked, giving "/opt/t/lib". For
     * "/app/classes/com/sencha/util/ReflectionUtil.class", the resource name is removed, giving
     * "/app/classes".
     */
    public static String getLoadPath() 
    {
        try
        {
            URL url = getLoadUrl();

            String[] path = null;
            if (url.getPath().contains("!/" + TargetResource)) 
            {
                path = 
                    url.getPath().replace(StringUtil.formatString("!/%s", TargetResource), "")
                        .split("\\/");
                // Blanking the last part drops the jar file name and leaves a trailing "/", which
                // is trimmed below.
                path[path.length - 1] = "";
            }
            else if (url.getPath().contains(TargetResource)) 
            {
                path = url.getPath().replace(
                    StringUtil.formatString("%s", TargetResource), "").split("\\/");
            }
            
            String npath = StringUtil.join(path, "/");
                        
            if (npath.endsWith("/")) 
            {
                npath = npath.substring(0, npath.lastIndexOf("/"));
            }
                        
            if (npath.startsWith("file://"))
            {
                npath = npath.substring(7);
            }
            else if (npath.startsWith("file:")) 
            {
                npath = npath.substring(5);
            }
                                    
            // On Windows, a drive path arrives as "/C:/..." and loses the leading slash.
            if (PlatformUtil.isWindows() && npath.contains(":") && 
                npath.startsWith("/")) 
            {
                npath = npath.substring(1);
            }
            
            try 
            {
                // Decoding turns escapes such as "%20" back into the characters of the real
                // directory name.
                return URLDecoder.decode(npath, "UTF-8");
            }
            catch (Exception e) 
            {
                throw new BasicException(e).raise();
            }
        }
        catch (Exception e) 
        {
            throw new ExReflect(e);
        }
    }
    
    /**
     * Returns the class's folder with path appended, or null when the loader cannot find the class
     * file. For com.x.Foo in "/app/classes/com/x/Foo.class" with "res/a.txt", the result is
     * "/app/classes/com/x/res/a.txt".
     */
    public static String getPath(String path, Class cls)
    {
        try        
        {
            String resource = cls.getName().replace(".", "/") + ".class";            
            URL url = cls.getClassLoader().getResource(resource);
            if(url == null) return null;

            String ret = url.getPath().replace(cls.getSimpleName() + ".class", "") + path;

            // Windows hack
            if(PlatformUtil.isWindows())
            {
                if(ret.contains(":") && ret.startsWith("/"))
                {
                    ret = ret.substring(1);
                }
            }

            return ret;
        }
        catch(Exception ex)
        {
            throw new BasicException(ex).raise();
        }
    }

    public static String getPath(String path, String className)
    {
        try
        {
            Class cls = Class.forName(className);
            return getPath(path, cls);
        }
        catch(Exception ex)
        {
            throw new BasicException(ex).raise();
        }

    }
    
    /**
     * A resource that names an existing file is copied with FileUtil. Otherwise it is read from
     * loader's class path, and its bytes are decoded as text with the platform default charset
     * before being written to targetPath.
     */
    public static void extractResource(
        String resource, String targetPath, ClassLoader loader) 
    {
        try 
        {
            if (_logger.isTraceEnabled()) 
            {
                _logger.trace("extracting : {}", resource);
            }
            
            if (new File(resource).exists()) 
            {
                FileUtil.writeFile(targetPath, FileUtil.readFile(resource));
            }
            else 
            {
                InputStream is = loader.getResourceAsStream(resource);
                
                String data = new String(StreamUtil.readAllData(is)); 
                StreamUtil.close(is);

                FileUtil.writeFile(targetPath, data);
            }
        }
        catch (Exception e) 
        {
            throw new ExReflect(e).raise();
        }
    }
    
    /**
     * Each target keeps the part of the resource after the last occurrence of basePath. With
     * basePath "templates" and targetPath "/out", "/app/classes/templates/a/b.txt" goes to
     * "/out//a/b.txt", which normalizePathCharacters collapses to "/out/a/b.txt".
     */
    public static void extractAllResources(List<String> resources,
        String basePath, String targetPath, Class cls) 
    {
        for (String resource : resources)
        {
            extractResource(
                resource,
                PathUtil.normalizePathCharacters(
                    targetPath + File.separator +
                    resource.substring(
                    resource.lastIndexOf(basePath) + basePath.length())),
                cls.getClassLoader());
        }
    }
    
    public static void extractAllResources(List<String> resources,
        String basePath, String targetPath) 
    {
        extractAllResources(resources, basePath, targetPath, ReflectionUtil.class);
    }
    
    public static void extractAllResources(String basePath, String targetPath)
    {
        // Lists the resources under basePath with the default listAllResources settings and copies
        // each one into targetPath.
        extractAllResources(listAllResources(basePath), basePath, targetPath);
    }
    
    public static URL getLoadUrl() 
    {
        return ReflectionUtil.class.getClassLoader().getResource(TargetResource);
    }

    
    /**
     * True when the class file URL has the "jar:" scheme, that is, when this library runs from a
     * jar rather than a class folder.
     */
    public static boolean loadedFromJar() 
    {
        return getLoadUrl().toString().startsWith("jar:");
    }
    
    /**
     * Directory entries (names ending in "/") are skipped, and the remaining entry names are
     * returned relative to the jar root. The jar is closed even when filtering throws.
     */
    public static List<String> listAllJarResources(String jarPath, Filter<String> filters)
    {
        try 
        {
            JarFile jarFile = new JarFile(jarPath);
            List<String> names = new ArrayList<>();

            try
            {
                Enumeration<JarEntry> em = jarFile.entries();

                while ( em.hasMoreElements() ) {
                    JarEntry entry = em.nextElement();

                    String name = entry.getName();
                    if ( name.endsWith("/") || !filters.isIncluded(name) ) continue;

                    names.add(name);
                }

            }
            finally
            {
                jarFile.close();
            }

            return names;
        }
        catch(IOException e)
        {
            throw new ExReflect(e, "Failed to read resource list from jar").
                raise();
        }        
    }
    
    /**
     * Returns null when not running from a jar. The four characters of "jar:" and everything from
     * the last "!" are cut, so "jar:file:/opt/t.jar!/x" yields the URL "file:/opt/t.jar" and the
     * path "/opt/t.jar".
     */
    public static String getPathToSenchaJar() 
    {
        URL url = getLoadUrl();
        String urlStr = url.toString();
        
        if (!urlStr.startsWith("jar:")) return null;
        
        try 
        {
            // get the root of the jar file
            URL jarUrl = url;
            if (urlStr.contains("!")) 
            {
                jarUrl = new URL(urlStr.substring(4, urlStr.lastIndexOf("!")));
            }
            
            return jarUrl.getPath();
        }
        catch (Exception e){
            throw new ExReflect(e).raise();
        }
    }
    
    public static List<String> listAllResources(String path)
    {
        return listAllResources(path, null);
    }

    public static List<String> listAllResources(String path, Filter<String> filters)
    {
        return listAllResources(path, filters, true);
    }
    
    /**
     * Names must contain path. With skipClasses, a ".class" substring filter is appended, and any
     * caller filters are appended after it.
     */
    public static List<String> listAllResources(
        String path, Filter<String> filters, boolean skipClasses) 
    {
        // filter only items under the path
        Filter<String> pathFilter = 
            new SubstringFilter(path).setInclusive(true);
        
        if (skipClasses) pathFilter = pathFilter.append(new SubstringFilter(".class"));
        
        if (filters != null) pathFilter = pathFilter.append(filters);
                    
        // The results differ in form: from a jar they are entry names relative to the jar root,
        // otherwise they are canonical file system paths found under getLoadPath.
        if (loadedFromJar()) 
        {            
            String jarPath = getPathToSenchaJar();
            return listAllJarResources(jarPath, pathFilter);            
        }
       
        List<File> fileList = FileUtil.getAllFiles(getLoadPath(), Filter.getFileNameFilter(pathFilter));
        List<String> resources = new ArrayList<>();
        
        for(File f : fileList)
        {
            try
            {
                resources.add(f.getCanonicalPath());
            }
            catch(IOException e)
            {
                throw new ExReflect(e).raise();
            }
        }
        
        return resources;
    }
        
    /**
     * The class's own resource name, "com/sencha/util/ReflectionUtil.class", used to find where
     * this library was loaded from.
     */
    private static final String TargetResource =
        ReflectionUtil.class.getName().replace(".", "/") + ".class";


    /**
     * The URL of a jar file (or class folder) for a class loader.
     */
    public static URL getJarUrl(File file)
    {
        try
        {
            // Converts through an absolute URI, so a relative file resolves against the current
            // directory and the result is a "file:" URL.
            return file.getAbsoluteFile().toURI().toURL();
        }
        catch (Exception e)
        {
            throw new ExReflect(e);
        }
    }

    /**
     * The annotation of the given type among annotations, or null.
     */
    public static <T extends Annotation> T getAnnotation(Annotation[] annotations, Class<T> type)
    {
        for (Annotation annotation : annotations)
        {
            if (type.isInstance(annotation))
                return type.cast(annotation);
        }
        return null;
    }
}
