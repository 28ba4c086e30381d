/*
 * Reads and writes single entries of a Java properties file. Writing goes through an Ant
 * PropertyFile task created by the given project, while reading loads the whole file text into
 * java.util.Properties and wraps any failure in a BasicException.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.PropertyFile;

public class AntUtil {

    public static void updatePropertyFile(Project proj, String filename, String propName, String value){

        // The task name must resolve to a PropertyFile task in the project, or this cast fails
        // with a ClassCastException.
        PropertyFile file = (PropertyFile) proj.createTask("x-property-file");
        file.setFile(new File(filename));
        PropertyFile.Entry entry = file.createEntry();
        // The "=" operation assigns the value outright instead of adding to or subtracting from
        // the existing entry.
        entry.setOperation((PropertyFile.Entry.Operation) PropertyFile.Entry.Operation.getInstance(PropertyFile.Entry.Operation.class, "="));
        entry.setKey(propName);
        entry.setValue(value);
        file.execute();

    }

    public static String getPropertyFromFile(Project proj, String filename, String propName){

        Properties props;
        Reader r;
        try {
            props = new Properties();
            r = new StringReader(FileUtil.readFile(filename));
            props.load(r);
            r.close();
            r = null;
            // Properties.getProperty yields null when the file has no such key.
            return props.getProperty(propName);
        } catch (Exception ex) {
            throw BasicException.wrap(ex).raise();
        }
    }

}
