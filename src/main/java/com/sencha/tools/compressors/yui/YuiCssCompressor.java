/*
 * Minifies CSS with the YUI CssCompressor class, which is loaded by name through the shared YUI
 * class loader and called by reflection. The input string is read through a StringReader, and the
 * result is collected in a StringBuilderWriter. Any failure surfaces as a build exception. The
 * one-argument compress passes a lineBreak of -1.
 */
package com.sencha.tools.compressors.yui;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URLClassLoader;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;

public class YuiCssCompressor extends BaseYuiCompressor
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

    /* Runs the YUI CSS compressor loaded through the YUI class loader */
    private String runYuiCompressor(String srcData, int lineBreak)
    {

        try {

            Reader r = new StringReader(srcData);
            StringBuilderWriter writer = new StringBuilderWriter();

            // The loader comes from BaseYuiCompressor, which prefers a class path filtered to
            // entries containing "compressor" and otherwise falls back to a cached loader for the
            // jar under lib or ../lib.
            URLClassLoader cl = BaseYuiCompressor.getYuiClassLoader();

            // The class is instantiated from the loader by name, and the parameter class list
            // selects its Reader constructor.
            Object cssCompressor = ReflectionUtil.newInstance("com.yahoo.platform.yui.compressor.CssCompressor", cl,
                    new Object[]{r},
                    new Class[]{Reader.class});
           
            
            // The primitive int class is needed so that reflection matches compress(Writer, int)
            // instead of searching for an Integer parameter.
            ReflectionUtil.invoke(cssCompressor, "compress", new Object[]{writer, lineBreak},
                        new Class[]{Writer.class, int.class});
               

            // Once compress returns, the writer's builder holds the whole compressed output.
            return writer.getBuilder().toString();
        } catch (Exception e) {
            // Exceptions from reflection, such as a missing class or method, and exceptions from
            // the compressor itself are all wrapped into ExBuild.
            throw new ExBuild(e, "Failed to compress input").raise();
        }
    }

    
    public String compress(String srcData, int lineBreak)
    {
        return runYuiCompressor(srcData, lineBreak);
    }
    
    
    /**
     * {@inheritDoc}
     **/
    @Override
    public String compress(String srcData)
    {
        // -1 is the lineBreak passed for callers that don't choose one.
        return compress(srcData, -1);
    }

}
