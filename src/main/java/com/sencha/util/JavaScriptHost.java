/*
 * Hosts a Rhino JavaScript engine bound to the creating thread. The constructor enters a Context,
 * optionally installs a debugger, builds an ImporterTopLevel scope and exposes a Console as the
 * global console. Scripts run through eval, fed by load, which loads "// @require" dependencies
 * first, and by loadResources for classpath URLs; _loadedScripts makes each source run once. In
 * debugging mode, DebugFrameImpl objects push and pop CallFrame entries on _callStack and snapshot
 * it when an exception is thrown, so eval can append that stack to the ExScript message.
 */
package com.sencha.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExScript;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;
import org.slf4j.Logger;

public final class JavaScriptHost extends Destroyable
{
  /**
   * One entry of the script call stack. lineNumber is updated in place by onLineChange, and clone
   * produces a snapshot that stays fixed while the live frame moves on.
   */
  private class CallFrame
  {
    public final String name;
    public final String source;
    public int lineNumber;
    
    public CallFrame(String src, String nm)
    {
      name = nm;
      source = src;
    }
    
    @Override
    public CallFrame clone()
    {
      CallFrame clone = new CallFrame(source, name);
      clone.lineNumber = lineNumber;
      return clone;
    }
    
    @Override
    public String toString()
    {
      // Example output: "foo (app.js:12)".
      return MessageFormat.format("{0} ({1}:{2})", name, source, lineNumber);
    }
  }
  
  public JavaScriptHost(boolean debugging) 
  {
    // Binds the context to the current thread until destroy, so this host is used from the thread
    // that created it.
    _context = Context.enter();
    
    if(debugging)
    {
      _context.setDebugger(new DebuggerImpl(), null); 
      _context.setGeneratingDebug(true);
      // Level -1 selects Rhino's interpreted mode, which the debugger callbacks need.
      // setGeneratingDebug makes line information available to onLineChange.
      _context.setOptimizationLevel(-1);
    }
      
    // ImporterTopLevel is the scope that provides importPackage, which the next line needs.
    _globalScope = new ImporterTopLevel(_context);
    
    // Makes java.lang classes reachable by short name. The null file name runs it as "anonymous"
    // without recording it in _loadedScripts.
    eval(null, "importPackage(java.lang);");
    
    set("console", _console = new Console());
  }
  
  public JavaScriptHost()
  {
    // The no-argument constructor enables debugging, so call stacks are tracked.
    this(true);
  }
  
  @Override
  protected void doDestroy()
  {
    // Only the thread that entered the context can exit it.
    if(Context.getCurrentContext() == _context)
    {
      Context.exit();
    }
  }
  
  public Console getConsole()
  {
    return _console;
  }
  
  public Object eval(String fileName, String code)
  {
    String src;
    
    // Only named sources are recorded, so later load or loadResources calls with the same key skip
    // them. Line numbering starts at 1.
    if(StringUtil.isNullOrEmpty(fileName))
    {
      src = "anonymous";
    }
    else
    {
      _loadedScripts.add(fileName);
      src = fileName;
    }
    
    try
    {
      return _context.evaluateString(_globalScope, code, src, 1, null);
    }
    catch(Exception ex)
    {
      String message = ex.getMessage();
      
      // The snapshot exists only when the debugger is installed. Clearing it after use keeps a
      // later, unrelated error from reporting this stack.
      if(_throwCallStack != null)
      {
        message += "\n" + formatCallStack(_throwCallStack, "   ");
        _throwCallStack = null;
      }
      
      throw new ExScript(ex, message).raise();
    }
  }
  
  static private final Logger _logger = SenchaLogManager.getLogger();
    
  public void load(File file)
  {
    // The canonical path is the key, so "lib/../a.js" and "a.js" load only once.
    File canon = PathUtil.getCanonicalFile(file);
    String abs = canon.getAbsolutePath();
    
    if(!_loadedScripts.contains(abs))
    {
      _logger.debug("loadJavaScript: {}", abs);
      // The script is marked as loaded before its @require lines are followed, so a cycle of
      // requires stops instead of recursing forever.
      _loadedScripts.add(abs);
      
      String code = FileUtil.readFile(file);
      File baseDir = canon.getParentFile();
      
      Matcher match = _requires.matcher(code);
      while(match.find()) load(baseDir, match.group(1));
      
      eval(abs, code);
    }
  }
  
  public void load(File baseDir, String... fileNames)
  {
    for(String fileName : fileNames)
    {
      File f = new File(fileName);
      
      // Absolute names are used as given; relative ones resolve against baseDir.
      if(!f.isAbsolute()) 
        f = new File(baseDir, fileName);
      
      load(f);
    }
  }
  
  public void loadResources(Class base, String... paths)
  {
    for(String path : paths)
    {
      // Paths follow Class.getResource: a leading "/" starts at the classpath root, otherwise the
      // path is relative to base's package.
      URL url = base.getResource(path);
      
      if(url == null)
        throw new ExNotFound("Cannot find resource", path).raise();
      
      // The URL string is the once-only key here, separate from the canonical file paths used by
      // load.
      String abs = url.toString();
    
      if(!_loadedScripts.contains(abs))
      {
        _logger.debug("loadJavaScript: {}", abs);
        _loadedScripts.add(abs);

        String code = StreamUtil.readAll(url);
        
        Matcher match = _requires.matcher(code);
        while(match.find()) 
        {
          // Classpath scripts have no directory to resolve against, so their @require lines are
          // only logged and their dependencies must be listed explicitly.
          _logger.warn("Ignoring @require {} in {}", match.group(1), path);
        }

        eval(abs, code);
      }
    }
  }
  
  public Object get(String name)
  {
    // Rhino returns Scriptable.NOT_FOUND for a name that is not defined.
    return ScriptableObject.getProperty(_globalScope, name);
  }
  
  public <T> T get(String name, Class<T> type)
  {
    Object value = get(name);
    return Converter.convert(value, type);
  }
  
  public void set(String name, Object value)
  {
    // Context.javaToJS converts or wraps the Java value for the global scope so scripts can use
    // it.
    Object wrapped = Context.javaToJS(value, _globalScope);
    ScriptableObject.putProperty(_globalScope, name, wrapped);
  }
  
  /////////////////////////
  // Inner classes
  
  public class Console
  {
    /**
     * Captured lines are appended here with a level tag and a newline. Null, the initial state,
     * turns capturing off.
     */
    private StringBuilder _buffer;
    
    public void captureTo(StringBuilder buffer)
    {
      _buffer = buffer;
    }
    
    public void dir(Object obj)
    {
      // Serialises the object's Java view through Gson, pretty-printed, and prints it via log, so
      // it reaches standard output.
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      log(gson.toJson(obj));
    }
    
    public void trace()
    {
      // Lists the innermost frame first. The stack is filled only in debugging mode, so otherwise
      // nothing is printed.
      int index = _callStack.size();
      
      while(index-- > 0)
      {
        CallFrame call = _callStack.get(index);
        log("    " + call);
      }
    }
    
    public void time(String name)
    {
      // Reusing a name restarts that timer.
      _timers.put(name, System.nanoTime());
      
      String message = "[TIME] " + name;
      capture(message);
    }
    
    public void timeEnd(String name)
    {
      long end = System.nanoTime();
      Long start = _timers.get(name);
      if(start == null)
      {
        warn("Unknown timer %s", name);
        return;
      }
      // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5. The duration goes only to the logger;
      // the captured line holds just the tag and name. The entry is not removed, so a second
      // timeEnd measures from the same start.
      double delta = (end - start) / 1e6;
    
      _logger.info("Timer {}: {}", name, delta);

      String message = "[TIME_END] " + name;
      capture(message);
    }
    
    public void debug(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[DEBUG] " + message);
      
      _logger.debug(message);
    }
    
    public void info(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[INFO] " + message);
      
      _logger.info(message);
    }
    
    public void log(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[LOG] " + message);
      
      System.out.println(message);
    }
    
    public void warn(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[WARN] " + message);
      
      _logger.warn(message);
    }
    
    public void error(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[ERROR] " + message);
      
      _logger.error(message);
    }
    
    private void capture(String message)
    {
      if(_buffer != null)
      {
        _buffer.append(message).append('\n');
      }
    }
    
    private String formatLogMessage(Object[] objects)
    {
      // More than one argument with a leading String is treated as a String.format pattern.
      // Anything else is joined with no separator, so ("a", "b") is formatted but ("a") alone is
      // joined.
      if(objects.length > 1 && objects[0] instanceof String)
      {
        Object[] tail = Arrays.copyOfRange(objects, 1, objects.length);
        try
        {
          return String.format((String) objects[0], tail);
        }
        catch(IllegalFormatConversionException ex)
        {
          // Script numbers arrive as doubles, so whole values are retried as longs.
          for(int i = 0; i < tail.length; i++)
          {
            if(tail[i] instanceof Double)
            {
              double d = (Double) tail[i];
              // Example: "x=%d" with 3.0 fails, then retries with 3L to give "x=3". A fractional
              // value such as 2.5 stays a Double, so the retry throws again.
              if(d == Math.floor(d) && !Double.isInfinite(d))
                tail[i] = (long) d;
            }
          }
          return String.format((String) objects[0], tail);
        }
      }
      
      return StringUtil.join(objects, "");
    }
    
    /**
     * Start times in nanoseconds keyed by timer name, kept per console.
     */
    private Map<String, Long> _timers = new HashMap<String, Long>();
  }//Console
  
  /**
   * One instance per function or script activation, handed out by DebuggerImpl.getFrame. _call is
   * the frame this activation pushed.
   */
  private class DebugFrameImpl implements DebugFrame
  {
    public DebugFrameImpl(DebuggableScript frame)
    {
      _frame = frame;
    }
    
    @Override
    public void onEnter(Context context, Scriptable activation, Scriptable thisObj, Object[] arguments)
    {
      if(_frame.isFunction())
      {
        // Functions get a resolved name; top-level script code is labelled "<script>".
        String name = getFunctionName(thisObj);
        _callStack.add(_call = new CallFrame(_frame.getSourceName(), name));
      }
      else
      {
        _callStack.add(_call = new CallFrame(_frame.getSourceName(), "<script>"));
      }
    }

    @Override
    public void onLineChange(Context context, int lineNumber)
    {
      if(_call != null)
      {
        _call.lineNumber = lineNumber;
      }
    }
    
    @Override
    public void onExceptionThrown(Context context, Throwable thrwbl)
    {
      // The snapshot is taken at throw time because onExit pops frames while the exception
      // unwinds, so by the time eval catches it _callStack no longer holds them. Each throw
      // replaces the previous snapshot.
      _throwCallStack = captureCallStack();
    }
    
    @Override
    public void onExit(Context context, boolean exception, Object retvalOrException)
    {
      if(_call != null)
      {
        // CallFrame does not override equals, so remove matches this exact frame by identity.
        _callStack.remove(_call);
      }
    }

    @Override
    public void onDebuggerStatement(Context context)
    {
    }

    /**
     * Uses the declared function name when there is one. Otherwise it searches thisObj and its
     * prototype chain for a property whose accessor is callable, reported as "__defineGetter__
     * name" or "__defineSetter__ name", or whose value is this frame's function. Example: obj.foo
     * = function(){} called as obj.foo() gives "foo".
     */
    private String getFunctionName(Scriptable thisObj)
    {
      String name = _frame.getFunctionName();
      
      if(name != null && name.length() > 0)
        return name;
      
      for(Scriptable obj = thisObj; obj != null; obj = obj.getPrototype())
      {
        for(Object id : obj.getIds())
        {
          if(id instanceof String)
          {
            String s = (String) id;
            if(obj instanceof ScriptableObject)
            {
              Object o = ((ScriptableObject) obj).getGetterOrSetter(s, 0, false);
              if(o == null)
              {
                o = ((ScriptableObject) obj).getGetterOrSetter(s, 0, true);
                if(o != null && o instanceof Callable)
                  return "__defineSetter__ " + s;
              }
              else if(o instanceof Callable)
              {
                return "__defineGetter__ " + s;
              }
            }
            
            Object o = obj.get(s, obj);
            if(o instanceof NativeFunction)
            {
              NativeFunction f = (NativeFunction) o;
              if(f.getDebuggableView() == _frame)
              {
                return s;
              }
            }
          }
        }
      }
      
      return "[anonymous]";
    }
      
    private CallFrame _call;
    private DebuggableScript _frame;
  }//DebugFrameImpl
  
  private class DebuggerImpl implements Debugger
  {
    public void handleCompilationDone(Context context, DebuggableScript fnOrScript, String source)
    {
    }

    /**
     * Rhino calls this for each compiled function or script it enters, so every activation gets
     * its own frame tracker.
     */
    public DebugFrame getFrame(Context context, DebuggableScript fnOrScript)
    {
      return new DebugFrameImpl(fnOrScript);
    }
  }//DebuggerImpl
  
  private List<CallFrame> captureCallStack()
  {
    // Clones freeze each frame's line number as it is at capture time.
    List<CallFrame> copy = new ArrayList<CallFrame>();
    
    for(CallFrame call : _callStack)
    {
      copy.add(call.clone());
    }
    
    return copy;
  }
  
  private static String formatCallStack(List<CallFrame> callStack, String indent)
  {
    StringBuilder buf = new StringBuilder();
    // Walks from the end so the innermost frame comes first. Lines are newline-separated with no
    // trailing newline, and each is prefixed by indent when it is not null.
    int index = callStack.size();
    
    while(index-- > 0)
    {
      if(buf.length() > 0) 
      {
        buf.append('\n');
      }

      CallFrame call = callStack.get(index);
      if(indent != null) 
      {
        buf.append(indent);
      }
      
      buf.append(call.toString());
    }
    
    return buf.toString();
  }
  
  private static final Pattern _requires = Pattern.compile("^\\s*\\/\\/\\s*[@]\\s*require\\s+(\\S+)\\s*$", Pattern.MULTILINE);
  
  /**
   * Entered in the constructor and exited only by doDestroy, on the same thread.
   */
  private Context _context;
  private Console _console;
  private ScriptableObject _globalScope;
  /**
   * Holds canonical file paths from load, URL strings from loadResources and names passed to eval,
   * all in one set.
   */
  private Set<String> _loadedScripts = new HashSet<String>();
  /**
   * Live call stack with the innermost frame last. Only DebugFrameImpl changes it, so it stays
   * empty without debugging.
   */
  private final List<CallFrame> _callStack = new ArrayList<CallFrame>();
  /**
   * Set by onExceptionThrown and consumed and cleared by eval's error handler.
   */
  private List<CallFrame> _throwCallStack;
}
