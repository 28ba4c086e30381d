/*
 * Stores configuration in one string-keyed HashMap that can be filled from properties or
 * XML-properties files, from a JSON object text, or by direct puts. Each later load or put
 * overwrites keys that already exist, so load order decides which value wins. The each overloads
 * all funnel into one walk: a Match either filters a key out or renames it, and an Each consumes
 * the entry and can stop the walk. evaluatePropertyReferences rewrites string values in place by
 * expanding ${key} references to other entries until nothing changes.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Generic configuration object that uses a simple map as
 * the underlying data store.  Keys are expected to be
 * strings, values can be any type.
 *
 * Load methods are also bound within the configuration class.
 */
public final class Configuration {
    // --------------------------------------------------------------
    //#region ------------------- Public -------------------
    //#region ------------------- Public -------------------
    //#region ------------------- Public -------------------
    //----------------------------------------------------------------------
    public Object get(String name) {
        return _data.get(name);
    }

    /**
     * True if the configuration has specified key explicitly.
     */
    public boolean has(String key) {
        return _data.containsKey(key);
    }

    /**
     * Same store as set, but returns this so several init calls can be chained, whereas set
     * returns the value it replaced.
     */
    public Configuration init(String key, Object val) {
        _data.put(key, val);
        return this;
    }

    public Object set(String key, Object val) {
        return _data.put(key, val);
    }

    /**
     * The walk follows HashMap order, so no key order is guaranteed. A Match result of null skips
     * the entry, and an Each result of false ends the walk at once.
     */
    public void each(Match match, Each each) {
        for(Map.Entry<String, Object> entry : _data.entrySet()) {
            String key = match.match(entry.getKey());
            if (key == null) {
                continue;
            }
            if (!each.each(key, entry.getValue())) {
                return;
            }
        }
    }

    /**
     * For example, prefix "app." turns key "app.name" into "name", and keys such as "db.url" are
     * skipped.
     */
    public void each(final String prefix, Each each) {
        final int prefixLength = prefix.length();
        each(new Match() {
            @Override
            public String match(String key) {
                if (key.startsWith(prefix)) {
                    return key.substring(prefixLength);
                } else {
                    return null;
                }
            }

        }, each);
    }

    /**
     * Uses the fully qualified class name plus a dot as the prefix, so for this class the key
     * "com.sencha.util.Configuration.x" arrives as "x".
     */
    public void each(Class cls, Each each) {
        each(cls.getName() + ".", each);
    }

    public void each(final Each each) {
        each(new Match() {
            @Override
            public String match(String key) {
                return key;
            }
        }, each);
    }

    /**
     * Files that do not exist are skipped without error, and each file's entries overwrite
     * same-named keys from earlier files or calls.
     */
    public Configuration load(File... files) {
        for(File file : files) {
            if (!file.exists()) {
                continue;
            }
            Properties props = new Properties();
            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
                // A name ending in ".xml" selects the XML properties format, and any other name is
                // read as a classic properties file.
                if (file.getName().endsWith(".xml")) {
                    props.loadFromXML(stream);
                } else {
                    props.load(stream);
                }
            } catch(IOException ex) {
                throw new BasicException(ex, "Failed to load property file {0}", file.toString()).raise();
            } finally {
                // Closes the stream after both a successful read and a failed one.
                StreamUtil.close(stream);
            }

            for(Map.Entry<Object, Object> entry : props.entrySet()) {
                _data.put(entry.getKey().toString(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Makes repeated passes over every string value, each time substituting the current value of
     * every non-null key, and stops after the first pass that changes nothing. Chains therefore
     * resolve over several passes: with a="x", b="${a}/y" and c="${b}z", c becomes "x/yz" at the
     * latest by the second pass. put only replaces the values of keys that already exist, so the
     * key-set iteration is not disturbed.
     */
    public Configuration evaluatePropertyReferences() {
        Set<String> keys = _data.keySet();
        boolean stop = false;

        while(!stop) {
            boolean didWork = false;
            for(String key : keys) {
                Object val = _data.get(key);
                if (val instanceof String) {
                    String value = (String) val;
                    String converted = value;

                    for(String k : keys) {
                        // The \W* allows non-word characters around the name inside the braces, so
                        // "${ a }" also matches key a.
                        String pattern = StringUtil.formatString("\\$\\{\\W*%s\\W*\\}", k);
                        // A reference to a key whose value is null stays in the text unchanged.
                        if (_data.get(k) == null) {
                            continue;
                        }
                        String current = _data.get(k).toString();
                        // Backslashes and dollar signs in the substituted value are escaped so
                        // that the regex replacement inserts them literally, rather than reading
                        // "$1" as a group reference.
                        current = current.replace("\\", "\\\\").replace("$", "\\$");
                        converted = StringUtil.replaceAll(converted, pattern, current);
                    }
                    // Only a value that actually changed counts as work, which is what allows the
                    // outer loop to end.
                    if (!value.equals(converted)) {
                        didWork = true;
                        _data.put(key, converted);
                    }
                }
            }
            if (!didWork) {
                stop = true;
            }
        }
        return this;
    }

    /**
     * Returns the live map, so changes made through it change this configuration directly.
     */
    public Map<String, Object> getData() {
        return _data;
    }

    /**
     * The JSON text is parsed with JsonUtil's type token and cast to a map, then merged over the
     * existing entries.
     */
    public Configuration loadJson(String json) {
        Type t = JsonUtil.getTypeToken();
        Map<String, Object> data = (Map<String, Object>)JsonUtil.fromJson(json, t);
        _data.putAll(data);
        return this;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(_data, true);
    }
    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ------------------- Private -------------------
    //#region ------------------- Private -------------------
    //#region ------------------- Private -------------------
    //----------------------------------------------------------------------
    private final Map<String, Object> _data = new HashMap();

    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------

    public static interface Each {
        /**
         * Return false to end the walk early.
         */
        boolean each(String name, Object value);
    }

    public static interface Match {
        /**
         * Return the name to hand to Each, or null to skip this key.
         */
        String match(String key);
    }
}
