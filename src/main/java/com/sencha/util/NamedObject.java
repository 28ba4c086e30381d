/*
 * Base for objects identified by a name, each carrying doc text, a doc group and a group
 * description that can be read from @Doc, @DocGroup and @DocGroupDescription annotations. The
 * static helpers resolve user input against a collection of these objects. lookup accepts any
 * unambiguous prefix of a name, and an exact name wins over prefixes. getShortestPrefix reports
 * how short a name can be typed while staying unique, and @Alias annotations let a method or bean
 * property go by another name.
 */
package com.sencha.util;

import com.sencha.cli.annotations.Alias;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.exceptions.ExDuplicate;
import com.sencha.logging.SenchaLogManager;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;

public class NamedObject
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public NamedObject(String name) 
    {
        _name = name;
    }
    
    public String getDocs() 
    {
        return _docs;
    }
    
    public void setDocs(String docs) 
    {
        _docs = docs;
    }
    
    public String getDocGroup()
    {
        return _docGroup;
    }
    
    public void setDocGroup(String docGroup)
    {
        _docGroup = docGroup;
    }
    
    public String getDocGroupDescr()
    {
        return _docGroupDescr;
    }
    
    public void setDocGroupDescr(String docGroupDescr)
    {
        _docGroupDescr = docGroupDescr;
    }

    public String getMarkdown(String ... formatting)
    {
        return "";
    }
    
    public boolean setDocs(AnnotatedElement elem)
    {
        Doc doc = elem == null ? null : elem.getAnnotation(Doc.class);
        if (doc == null) return false;
        setDocs(doc.value());
        return true;
    }

    public boolean setDocs(PropertyDescriptor prop) 
    {
        // The getter's annotation wins; because || short-circuits, the setter is checked only when
        // the getter is absent or has no @Doc.
        return setDocs(prop.getReadMethod()) || setDocs(prop.getWriteMethod());
    }
    
    public boolean setDocGroup(AnnotatedElement elem)
    {
        DocGroup docGroup = elem == null ? null : elem.getAnnotation(DocGroup.class);
        if (docGroup == null) return false;
        
        setDocGroup(docGroup.value());
        return true;
    }
    
    public boolean setDocGroup(PropertyDescriptor prop)
    {
        return setDocGroup(prop.getReadMethod()) || setDocGroup(prop.getWriteMethod());
    }

    public boolean setDocGroupDescr(AnnotatedElement elem)
    {
        DocGroupDescription docGroupDescr = elem == null ? null : elem.getAnnotation(DocGroupDescription.class);
        if (docGroupDescr == null) return false;
        
        setDocGroupDescr(docGroupDescr.value());
        return true;
    }
    
    public boolean setDocGroupDescr(PropertyDescriptor prop)
    {
        return setDocGroupDescr(prop.getReadMethod()) || setDocGroupDescr(prop.getWriteMethod());
    }
    
    public String getName() 
    {
        return _name;
    }
    
    public void setName(String value)
    {
        _name = value;
    }
    
    /**
     * A prefix test, so "bu" matches both "build" and "bundle", and an empty string matches every
     * name.
     */
    public boolean matchesName(String name) 
    {
        _logger.trace("checking {} against {}", name, _name);
        return _name.startsWith(name);
    }
    
    public boolean equalsName(String name) 
    {
        return _name.equals(name);
    }

    /**
     * Releases what the object holds (e.g. files it keeps); nothing by default.
     */
    public void destroy()
    {
    }
    
    public static String getAlias(AnnotatedElement elem)
    {
        Alias alias = elem == null ? null : elem.getAnnotation(Alias.class);
        return alias == null ? null : alias.value();
    }
    
    public static String getNameOrAlias(Method method)
    {
        String name = getAlias(method);
        if (name == null) name = method.getName();
        return name;
    }
    
    public static String getNameOrAlias(PropertyDescriptor prop)
    {
        String name = getAlias(prop.getReadMethod());
        if (name == null) name = getAlias(prop.getWriteMethod());
        if (name == null) name = prop.getName();
        return name;
    }

    /**
     * Returns null unless some element's name equals name exactly. Otherwise the result is name
     * cut one character past its longest common prefix with any other name. Among "build",
     * "bundle" and "clean", "build" shares "bu" with "bundle", so "bui" is returned. When name is
     * itself a prefix of another name, such as "app" next to "apps", the whole name is returned.
     */
    public static <T extends NamedObject> String getShortestPrefix(
        Iterable<T> collection, String name)
    {
        // find the longest common prefix
        int maxLength = 0;
        boolean bFound = false;
        for (T e : collection) 
        {
            if (name.equals(e.getName())) 
            {
                bFound = true;
            }
            else 
            {
                int commonLength = StringUtil.getCommonPrefixLength(name, e.getName());
                if (maxLength < commonLength) maxLength = commonLength;
            }
        }
        
        if (!bFound) return null;
        
        return name.length() == maxLength ? name : name.substring(0, maxLength + 1);
    }
    
    /**
     * An exact name match always wins, wherever it sits in the collection. Without one, a single
     * prefix match is returned, and two or more are ambiguous: querying "bu" over "build" and
     * "bundle" builds "Duplicate matches for "bu" - could be: build bundle". That message is
     * thrown as ExDuplicate when throwOnDuplicate is set; otherwise the result is null. No match
     * at all also gives null.
     */
    public static <T extends NamedObject> T lookup(
        Collection<T> collection, String name, boolean throwOnDuplicate)
    {
        // find the pattern matches, with exact matches shadowing inexact
        StringBuilder error = null;
        T match = null;
        boolean bExact = false;
        for (T e : collection) 
        {
            if (e.matchesName(name)) 
            {
                if (e.equalsName(name)) 
                {
                    match = e;
                    bExact = true;
                }
                else 
                {                    
                    if (match == null) 
                    {
                        match = e;
                    }
                    else if (error != null) 
                    {
                        error.append(", ").append(e.getName());
                    }
                    else if (!bExact)
                    {
                        error = new StringBuilder();
                        error.append("Duplicate matches for \"").append(name).
                            append("\" - could be: ").
                            append(match.getName()).append(" ").append(e.getName());
                    }
                }
            }
        }
        
        if (error != null && !bExact) 
        {
            if (throwOnDuplicate)
                throw new ExDuplicate(error.toString()).raise();
        }            
        else 
        {
            return match;
        }
        
        return null;            
    }
    
    public static <T extends NamedObject> T lookup(
        Collection<T> collection, String name)
    {
        return lookup(collection, name, true);
    }
    
    private String _docs;
    private String _docGroup;
    private String _docGroupDescr;
    private String _name;
    private String _markdown;
}
