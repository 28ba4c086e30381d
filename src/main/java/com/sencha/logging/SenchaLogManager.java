/*
 * Central setup for java.util.logging plus helpers returning slf4j loggers. The current level and
 * formatter class are kept in static fields. Every setter goes through configureLogging, which
 * builds a properties text naming the handler, the root level, a handler level of ALL and the
 * formatter, appends any extra entries, resets the LogManager and loads the text. The static
 * initializer applies INFO with TemplateFormatter when the class loads.
 */
package com.sencha.logging;

import com.sencha.exceptions.BasicException;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenchaLogManager {
  private static Class _formatterClass = TemplateFormatter.class;
  /**
   * Public and mutable. configureLogging replaces it with ConsoleHandler when its name cannot be
   * resolved to a class.
   */
  public static Class HandlerClass = ConsoleHandler.class;

  private static Level _level = Level.INFO;
  
  static {
    configureLogging(_level, _formatterClass);
  }
  
  public static void configureLogging(Level level, Class formatter) {
    configureLogging(level, formatter, null);
  }

  /**
   * As above, with more logging configuration lines ("name=value") from properties.
   */
  public static void configureLogging(Level level, Class formatter, Map<String, String> properties) {
    try {
      _level = level;
      _formatterClass = formatter;
      String handler = HandlerClass.getCanonicalName();
      try {
        // LogManager loads the handler by name, so the name is checked first. On failure, both the
        // field and the configuration fall back to the JDK console handler.
        Class.forName(handler);
      }
      catch (Exception ex) {
        HandlerClass = ConsoleHandler.class;
        handler = "java.util.logging.ConsoleHandler";
      }

      // The handler accepts ALL, so only the root .level decides which records are published.
      String[] config = new String[] {
        "handlers=" + handler,
        ".level=" + level.getName(),
        handler + ".level=ALL",
        handler + ".formatter=" + _formatterClass.getCanonicalName()
      };
      if (properties != null) {
        List<String> lines = new ArrayList<String>(Arrays.asList(config));
        // Extra entries come after the defaults. Because a later key replaces an earlier one when
        // properties are read, they can override defaults such as .level.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
          lines.add(entry.getKey() + "=" + entry.getValue());
        }
        config = lines.toArray(new String[lines.size()]);
      }
      LogManager lm = LogManager.getLogManager();
      // reset removes existing handlers and levels, so earlier configuration does not carry over.
      lm.reset();
      lm.readConfiguration(StringUtil.getStream(StringUtil.join(config, "\n")));
    }
    catch (Exception ex) {
      throw new BasicException(ex, "Failed to initialize logging");
    }
  }

  /**
   * Keeps the current formatter. Extra properties given to an earlier configureLogging call are
   * not reapplied.
   */
  public static void setLogLevel(Level lvl) {
    configureLogging(lvl, _formatterClass);
  }
  
  public static Level getLogLevel() {
    return _level;
  }

  public static void setLogLevelDebug() {
    setLogLevel(Level.FINE);
  }

  public static void setLogLevelTrace() {
    setLogLevel(Level.FINEST);
  }

  public static void setLogLevelWarn() {
    setLogLevel(Level.WARNING);
  }

  /**
   * True at debug level or a more verbose one.
   */
  public static boolean isLogLevelDebug() {
    // Lower JUL values are more verbose, so FINEST (300) also counts as debug against FINE (500).
    return _level.intValue() <= Level.FINE.intValue();
  }

  public static boolean isLogLevelTrace() {
    return _level.intValue() <= Level.FINEST.intValue();
  }

  /**
   * True when only warnings and errors are logged.
   */
  public static boolean isLogLevelQuiet() {
    // WARNING (900) and SEVERE (1000) both count as quiet.
    return _level.intValue() >= Level.WARNING.intValue();
  }

  public static java.util.logging.Logger getRootLogger() {
    return java.util.logging.Logger.getLogger("");
  }
  
  public static void setFormatter(Class formatter) {
    configureLogging(_level, formatter);
  }
  
  public static Logger getLogger(String name) {
    return LoggerFactory.getLogger(name);
  }
  
  public static Logger getLogger(Object obj) {
    return getLogger(obj.getClass().getName());
  }
  
  public static Logger getLogger() {
    // frame 2 is the class that called this method
    StackTraceElement[] st = Thread.currentThread().getStackTrace();
    return getLogger(st[2].getClassName());
  }
}
