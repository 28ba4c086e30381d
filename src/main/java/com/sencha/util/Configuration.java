/*
 * Holds configuration as a HashMap from string keys to values. It is filled from text or XML
 * properties files, from a JSON file flattened into dotted keys, or by direct calls, and it can be
 * saved back as a properties file. A value stored as a CollectionUtil.Func0 is computed on the
 * first get and replaced by its result. The load variants either overwrite existing keys or, with
 * newOnly and in the setNew methods, keep them, so load order decides precedence.
 * evaluatePropertyReferences substitutes ${key} references in string values until nothing changes.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class Configuration {
  public static Configuration read(File... files) {
    Configuration cfg = new Configuration();

    cfg.load(files);

    return cfg;
  }

  /**
   * Callback for the each methods. Returning false stops the walk early; otherwise every matched
   * key is visited.
   */
  public interface Each {
    boolean each(String propertyName, Object value);
  }

  public interface EachKey {
    boolean each(String key);
  }

  public interface Match {
    /**
     * This method returns a sub-match of the current prefix or null if no match.
     *
     * @param key The key to match.
     *
     * @return Null if not a match or a substring (including empty string) otherwise.
     */
    String match(String key);
  }

  /**
   * Null objects and objects that do not implement Configurable are skipped without error.
   */
  public Configuration applyTo(Object... objects) {
    for (Object object : objects) {
      if (object != null && object instanceof Configurable) {
        ((Configurable) object).setConfiguration(this);
      }
    }

    return this;
  }

  public void clear() {
    _data.clear();
  }

  /**
   * If the supplier throws, a placeholder string built from the key is stored instead. Either way
   * the result replaces the supplier, so later gets return it without another call, unless the
   * result is itself a Func0.
   */
  public Object get(String key) {
    Object value = _data.get(key);

    if (value instanceof CollectionUtil.Func0) {
      try {
        value = ((CollectionUtil.Func0) value).call();
      } catch (Exception ex) {
        value = "\u0024\u007B" + key + "}";
      }

      set(key, value);
    }

    return value;
  }

  /**
   * A missing key and a key stored with null both give null without reaching the converter.
   */
  public <T> T get(String key, Class<T> asType) {
    Object val = get(key);

    return val == null ? null : Converter.convert(val, asType);
  }

  public int getCount() {
    return _data.size();
  }

  /**
   * True for a key stored with a null value, even though get returns null for it.
   */
  public boolean has(String key) {
    return _data.containsKey(key);
  }

  public Configuration init(String key, Object value) {
    _data.put(key, value);

    return this;
  }

  /**
   * Returns the live map, so changes made by callers show up in this configuration.
   */
  public Map<String, Object> getData() {
    return _data;
  }

  public boolean isEmpty() {
    return _data.isEmpty();
  }

  public Object set(String key, Object value) {
    return _data.put(key, value);
  }

  /**
   * Values are read through get, so suppliers run and are replaced during the walk. Replacing the
   * value of an existing key is not a structural change to the HashMap, so the keySet iteration
   * continues.
   */
  public void each(Match match, Each each) {
    String name;

    for (String key : _data.keySet()) {
      if ((name = match.match(key)) != null) {
        if (!each.each(name, get(key))) {
          break;
        }
      }
    }
  }

  /**
   * For example, prefix "app." with key "app.port" passes "port", and a key equal to the prefix
   * passes the empty string.
   */
  public void each(final String prefix, final Each each) {
    final int prefixLength = prefix.length();

    each(new Match() {
           @Override
           public String match(String key) {
             if (!key.startsWith(prefix)) {
               return null;
             }

             return key.substring(prefixLength);
           }
         }, each);
  }

  public void each(Class cls, Each each) {
    each(cls.getName() + ".", each);
  }

  public void each(Each each) {
    each(new Match() {
           @Override
           public String match(String key) {
             return key;
           }
         }, each);
  }

  public void each(EachKey each) {
    for (String key : _data.keySet()) {
      if (!each.each(key)) {
        break;
      }
    }
  }

  /**
   * Null or missing files are skipped without error. Names ending in .xml are read in the XML
   * properties format and all others in the text format. With a non-empty prefix, the prefix and
   * the key are passed in that order to _prefixTemplate to form the stored key. newOnly keeps keys
   * already present; otherwise a later file overwrites an earlier one.
   */
  public Configuration load(boolean newOnly, String prefix, File... files) {
    if (files != null) {
      for (File file : files) {
        if (file != null && file.exists()) {
          Properties props = new Properties();
          InputStream stream = null;

          try {
            stream = new FileInputStream(file);

            if (file.getName().endsWith(".xml")) {
              props.loadFromXML(stream);
            } else {
              props.load(stream);
            }
          } catch (IOException ex) {
            throw new BasicException(ex, "Failed to load property file {0}", file.toString())
              .raise();
          } finally {
            StreamUtil.close(stream);
          }

          for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = entry.getKey().toString();

            if (!StringUtil.isNullOrEmpty(prefix)) {
              key = StringUtil.formatTemplate(_prefixTemplate, prefix, key);
            }

            if (!_data.containsKey(key) || !newOnly) {
              _data.put(key, entry.getValue());
            }
          }
        }
      }
    }

    return this;
  }

  public Configuration load(boolean newOnly, File... files) {
    return load(newOnly, null, files);
  }

  public Configuration load(File... files) {
    return load(false, files);
  }

  public Configuration loadJson(File file, String propNamePrefix) {
    return loadJson(file, propNamePrefix, false);
  }

  /**
   * A missing file is only logged, and only when required is true. Nothing is thrown and this is
   * returned either way.
   */
  public Configuration loadJson(File file, String propNamePrefix, boolean required) {
    if (!file.exists()) {
      if (required) {
        _logger.error("Properties file not found - {}", file.getAbsolutePath());
      }
    } else {
      Object data = JsonUtil.loadJson(file);

      mapObjectProperties(data, propNamePrefix);
    }

    return this;
  }

  public Configuration loadNewProperties(String prefix, File... files) {
    return load(true, prefix, files);
  }

  public Configuration loadNewProperties(File... files) {
    return load(true, files);
  }

  /**
   * Each value is first converted to a String, because Properties stores only strings. Any failure
   * while opening or writing is raised as an ExFile.
   */
  public Configuration save(File file, String comment) {
    Properties props = new Properties();

    for (Map.Entry<String, Object> entry : _data.entrySet()) {
      String value = Converter.convert(entry.getValue(), String.class);

      props.setProperty(entry.getKey(), value);
    }

    FileOutputStream out = null;

    try {
      out = new FileOutputStream(file);

      props.store(out, comment);
    } catch (Exception ex) {
      new ExFile(ex, "Failed to save config file to {0}", file).raise();
    } finally {
      StreamUtil.close(out);
    }

    return this;
  }

  public Configuration save(File file) {
    return save(file, null);
  }

  /**
   * Flattens parsed JSON recursively. Double, Boolean and String values are stored under the
   * prefix. Lists add prefix.length as an int plus prefix.0, prefix.1 and so on, and maps add
   * prefix.key. Other types, including null, add nothing. For example, {"a":{"b":[true]}} with
   * prefix x gives x.a.b.length = 1 and x.a.b.0. Existing keys win because setNewProperty is used.
   */
  public void mapObjectProperties(Object data, String prefix) {
    if (data instanceof Double || data instanceof Boolean || data instanceof String) {
      //basic types
      setNewProperty(prefix, Converter.convert(data, String.class));
    } else {
      // An empty or null prefix adds no leading dot, so top-level keys stay bare.
      String subPrefix = StringUtil.isNullOrEmpty(prefix) ? "" : prefix + ".";

      if (data instanceof List) {
        List list = (List) data;
        int length = list.size();

        setNewProperty(subPrefix + "length", length);

        int i = 0;

        for (Object listItem : list) {
          mapObjectProperties(listItem, subPrefix + i);
          i++;
        }
      } else if (data instanceof Map) {
        Map<String, Object> map = (Map<String, Object>) data;

        for (Map.Entry entry : map.entrySet()) {
          mapObjectProperties(entry.getValue(), subPrefix + entry.getKey());
        }

      }
    }
  }

  public Configuration evaluatePropertyReferences() {
    Set<String> keys = _data.keySet();
    boolean stop = false;

    // Full passes repeat until one changes no value, so chains resolve whatever the HashMap order.
    // For example, a=${b}, b=${c}, c=1 settles with all three set to 1.
    while (!stop) {
      boolean didWork = false;

      for (String key : keys) {
        Object val = _data.get(key);

        if (val instanceof String) {
          String value = (String) val;
          String converted = evaluatePropertyReferences(value);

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

  public String evaluatePropertyReferences(String data) {
    Set<String> keys = _data.keySet();
    boolean stop = false;
    String converted = data;

    while (converted.contains("${") && !stop) {
      String value = converted;

      for (String k : keys) {
        // Matches ${key} with optional whitespace inside the braces. The key is regex-quoted, so
        // dots and other symbols in key names match literally.
        String pattern = StringUtil.formatString("\\$\\{\\s*?%s\\s*?\\}", Pattern.quote(k));
        Object val = _data.get(k);

        // A value that refers to its own key would grow on every pass, so that reference is left
        // as written.
        if (val == null || RegexUtil.getInstance().get(pattern).matcher(val.toString()).find()) {
          continue;
        }
        // Backslash and dollar are escaped so that the value goes into the regex replacement
        // literally. For example, $5 is not read as a group reference.
        String current = val.toString()
          .replace("\\", "\\\\")
          .replace("$", "\\$");

        if (_logger.isTraceEnabled()) {
          _logger.trace("replacing pattern {} in {} with {}", pattern, converted, current);
        }

        converted = StringUtil.replaceAll(converted, pattern, current);
      }

      // A pass that changes nothing ends the loop, so references to unknown keys, such as
      // ${missing}, stay in the result as written.
      if (converted.equals(value)) {
        stop = true;
      }
    }

    return converted;
  }

  /**
   * This function copies properties from an arbitrary config into this config instance.
   */
  public Configuration setNewProperties(final Configuration config) {
    if (config != null) {
      setNewProperties(config.getData());
    }

    return this;
  }

  /**
   * Returns true only when the key was absent. A key held with a null value counts as present and
   * is not replaced.
   */
  public boolean setNewProperty(String key, Object value) {
    boolean isNew = !_data.containsKey(key);

    if (isNew) {
      _data.put(key, value);
    }

    return isNew;
  }

  public Configuration setNewProperties(Map<String, Object> props) {
    if (props != null) {
      for (Map.Entry<String, Object> entry : props.entrySet()) {
        setNewProperty(entry.getKey(), entry.getValue());
      }
    }

    return this;
  }

  /**
   * This is used to create a string representation of the configuration.
   *
   * @return The String representation of the configuration.
   */
  @Override
  public String toString() {
    return JsonUtil.toJsonPretty(_data);
  }

  /**
   * Used only by load when a non-empty prefix is given.
   */
  public void setPrefixTemplate(String template) {
    _prefixTemplate = template;
  }

  public String getPrefixTemplate() {
    return _prefixTemplate;
  }

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * A HashMap does not keep insertion order, so save, toString and the each methods visit keys in
   * an unspecified order.
   */
  private final Map<String, Object> _data = new HashMap<String, Object>();
  private String _prefixTemplate = "{0}.{1}";

}
