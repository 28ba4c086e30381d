/*
 * Minifies JavaScript with the YUI compressor, which is loaded through the class loader from
 * BaseYuiCompressor and driven entirely by reflection. A dynamic proxy implements that loader's
 * ErrorReporter interface and forwards warnings and errors to the Sencha default reporter. For
 * runtime errors the proxy also delegates to Rhino's default reporter, which builds the exception.
 * Both compress methods lead to runYuiCompressor, which returns the compressed text or raises a
 * build exception.
 */
package com.sencha.tools.compressors.yui;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.SenchaErrorReporter;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;

public class YuiJavascriptCompressor extends BaseYuiCompressor
{

  private static final Logger _logger = SenchaLogManager.getLogger();

  private String              _output;

  private ErrorReporter       reporter = new ErrorReporter()
  {
      public void warning(String message, String sourceName, int line,
              String lineSource,
              int lineOffset)
      {
          _logger.warn(message);
      }

      public void error(String message, String sourceName, int line,
              String lineSource,
              int lineOffset)
      {
          _logger.error(message);
      }

      public EvaluatorException runtimeError(String message, String sourceName,
              int line, String lineSource, int lineOffset)
      {
          return new EvaluatorException(message);
      }
    
  };

  // Runs the YUI JavaScript compressor, routing its error reporter
  // through a proxy to the Sencha default reporter
  private String runYuiCompressor(String srcData, int lineBreak,
      boolean munge, boolean verbose,
      boolean preserveSemis, boolean disableOptimizations)
  {

    try {

      Reader r = new StringReader(srcData);
      StringBuilderWriter writer = new StringBuilderWriter();


      URLClassLoader cl = BaseYuiCompressor.getYuiClassLoader();


      // Classes are looked up by name in the YUI loader because the ErrorReporter it loads may be
      // a different runtime type from the one imported here, even though the names are the same.
      Class reporterClass = ReflectionUtil.loadClass("org.mozilla.javascript.DefaultErrorReporter", cl);
      
      Class targetClass = ReflectionUtil.loadClass("org.mozilla.javascript.ErrorReporter", cl);
      
      // The private static instance field of DefaultErrorReporter is read reflectively to get the
      // shared reporter that runtimeError calls are delegated to.
      Field reporterField = reporterClass.getDeclaredField("instance");
      reporterField.setAccessible(true);
      Object reporterInst = reporterField.get(null);
      
      InvocationHandler handler = new InvocationHandler(){
        @Override
        public Object invoke(Object proxy,Method method,Object[] args)
                throws Throwable{
          String name = method.getName();
          // The arguments follow the ErrorReporter signature (message, source name, line, line
          // source, offset), and line and offset arrive boxed as Integer.
          String message = (String)args[0];
          String fileUri = (String)args[1];
          String lineText = (String)args[3];
          int line = (Integer)args[2];
          int offset = (Integer)args[4];
          if("warning".equals(name)){
            SenchaErrorReporter.DefaultReporter.warning(message,fileUri,line,lineText,offset);
          } else if("error".equals(name)){
            SenchaErrorReporter.DefaultReporter.error(message,fileUri,line,lineText,offset);
          } else if("runtimeError".equals(name)){
              SenchaErrorReporter.DefaultReporter.error(message,fileUri,line,lineText,offset);
              // runtimeError must return an EvaluatorException, so after reporting, the result of
              // the default reporter's own runtimeError is returned.
              return method.invoke(reporterInst, args);
          }
          // warning and error are void, so null is the right return, and any other method called
          // on the proxy also gets null.
          return null;
        }
      };
      
      Object proxy = Proxy.newProxyInstance(cl, new Class[]{targetClass}, handler);
          
      
      // The parameter type list must use the ErrorReporter loaded by cl so that reflection finds
      // the (Reader, ErrorReporter) constructor and accepts the proxy.
      Object jscomp = ReflectionUtil.newInstance("com.yahoo.platform.yui.compressor.JavaScriptCompressor", cl,
                      new Object[]{r,proxy},
                      new Class[]{Reader.class,ReflectionUtil.loadClass("org.mozilla.javascript.ErrorReporter",cl)});
     
      
      // lineBreak and the flags are autoboxed into the argument array, while the primitive int and
      // boolean classes select the matching compress overload.
      ReflectionUtil.invoke(jscomp, "compress",
              new Object[]{writer, lineBreak, munge, verbose, preserveSemis, disableOptimizations},
              new Class[]{Writer.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class});
         

      return writer.getBuilder().toString();
    } catch (Exception e) {
      
      // Any reflective or compression failure, including a class missing from the loader, is
      // wrapped in ExBuild and thrown.
      throw new ExBuild(e,"Failed to compress input").raise();
    }
  }

  public String compress(String srcData, int lineBreak,
      boolean munge, boolean verbose,
      boolean preserveAllSemiColons,
      boolean disableOptimizations)
  {
    return runYuiCompressor(srcData, lineBreak, munge, verbose,
        preserveAllSemiColons,
        disableOptimizations);
  }
  
  
  /**
   * {@inheritDoc}
  **/
   @Override
  public String compress(String srcData)
  {
    // Defaults are a lineBreak of -1, munging on, verbose off, semicolons not preserved and
    // optimizations enabled.
    return compress(srcData, -1, true, false, false, false);
  }


}
