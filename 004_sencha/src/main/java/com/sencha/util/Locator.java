/*
 * Resolves resources relative to where a class was loaded from, and derives a base directory from
 * that location. getResourceUrl finds the URL of the class's own .class file through its class
 * loader and trims it either to the class path root or to the class's package folder. getBaseDir
 * calls it with "/" and turns that root into a plain, URL-decoded file system directory.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;

import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class Locator
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
	
	/**
	 * Example for com.x.Foo loaded from "file:/app/classes/com/x/Foo.class": "/res.txt" gives
	 * "file:/app/classes/res.txt", while "res.txt" gives "file:/app/classes/com/x/res.txt".
	 */
	public static URL getResourceUrl(Class baseLocation, String path) { 
		String classAbs = baseLocation.getName().replace('.', '/') + ".class"; 
		
		URL url = baseLocation.getClassLoader().getResource(classAbs); 
		String root = url.toString(); 
		
		try { 
			if (path.startsWith("/")) { 
				root = root.substring(0, root.length() - classAbs.length()); 
			path = path.substring(1); 
			} else { 
				String clazzName = classAbs.substring(classAbs.lastIndexOf('/') + 1); 
				root = root.substring(0, root.length() - clazzName.length()); 
			} 
			
			url = new URL(root + path); 
		} 
		catch (Exception ex) { 
			throw new ExArg(ex, "Invalid resource path '{0}'",path).raise();
		}
		return url; 
	}

	public static String getBaseDir(Class cls) 
	{
		URL url = getResourceUrl(cls, "/");
		String path = url.getPath();
		
		// A jar path looks like "file:/opt/t/lib/t.jar!/"; the part before "!/" is cut back to its
		// folder, giving "/opt/t/lib/".
		if ("jar".equals(url.getProtocol())) 
		{
			path = path.substring(0, path.indexOf("!/"));
			path = path.substring(0, path.lastIndexOf('/') + 1);
			if (path.startsWith("file:")) 
			{
				path = path.substring(5);
				while (path.startsWith("//"))
					path = path.substring(1);
			}
		}
		else 
		{
			// A class folder maps to a sibling "files/" folder, so ".../build/classes/" becomes
			// ".../build/files/".
			int index = path.lastIndexOf("test-classes");
			if (index < 0) index = path.lastIndexOf("classes");
			if (index > 0) path = path.substring(0, index) + "files/";
		}
		
		// A Windows drive path arrives as "/C:/x/" and loses its leading slash.
		if (_windowPathRe.matcher(path).matches()) path = path.substring(1);
		
		try 
		{
            return URLDecoder.decode(path, "UTF-8");
        }
        catch (Exception e) 
        {
            throw new BasicException(e).raise();
        }
    }
    
    public static String getBaseDir() {
        return getBaseDir(Locator.class);
    }
    
    private static final Pattern _windowPathRe = 
        Pattern.compile("^\\/[a-z]\\:\\/.*$", Pattern.CASE_INSENSITIVE);
}
