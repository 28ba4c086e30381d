/*
 * Compresses JavaScript text with the YUI compressor, which is loaded through a separate class
 * loader and reached only by reflection. compress(String) fills in default options, and both
 * compress overloads go through runYuiCompressor. That method wraps the source in a reader, builds
 * an ErrorReporter proxy from the loader's own copy of the interface, constructs the compressor
 * with that proxy and collects the output in a string-builder writer.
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

public class YuiJavascriptCompressor extends BaseYuiCompressor {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _output;
    private ErrorReporter reporter = new ErrorReporter() {
        @Override
        public void warning(String message, String sourceName,
                int line, String lineSource, int lineOffset) {
            _logger.warn(message);
        }

        @Override
        public void error(String message, String sourceName,
                int line, String lineSource, int lineOffset) {
            _logger.error(message);
        }

        @Override
        public EvaluatorException runtimeError(String message, String sourceName,
                int line, String lineSource, int lineOffset) {
            return new EvaluatorException(message);
        }
    };

    private String runYuiCompressor(String srcData, int lineBreak, boolean munge, boolean verbose, boolean preserveSemis, boolean disableOptimizations) {
        try {
            Reader r = new StringReader(srcData);
            StringBuilderWriter writer = new StringBuilderWriter();
            URLClassLoader cl = getYuiClassLoader();
            // Both Rhino types are loaded from the YUI loader rather than imported, because a
            // class's identity depends on its loader; the compressor constructor expects the
            // ErrorReporter interface as that loader sees it.
            Class reporterClass = ReflectionUtil.loadClass("org.mozilla.javascript.DefaultErrorReporter", cl);
            Class targetClass = ReflectionUtil.loadClass("org.mozilla.javascript.ErrorReporter", cl);
            Field reporterField = reporterClass.getDeclaredField("instance");
            reporterField.setAccessible(true);
            // Passing null to get() works because the instance field is static; this singleton is
            // kept so that runtimeError can be delegated to it.
            final Object reporterInst = reporterField.get(null);
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    // All three reporter methods take (message, sourceName, line, lineSource,
                    // lineOffset), so the arguments are unpacked by position; the line number is
                    // index 2 and the line text is index 3.
                    String message = (String) args[0];
                    String fileUri = (String) args[1];
                    String lineText = (String) args[3];
                    int line = (Integer) args[2];
                    int offset = (Integer) args[4];
                    if ("warning".equals(name)) {
                        SenchaErrorReporter.YuiErrorReporter.warning(message, fileUri, line, lineText, offset);
                    } else if ("error".equals(name)) {
                        SenchaErrorReporter.YuiErrorReporter.error(message, fileUri, line, lineText, offset);
                    } else if ("runtimeError".equals(name)) {
                        SenchaErrorReporter.YuiErrorReporter.error(message, fileUri, line, lineText, offset);
                        // runtimeError has to return an EvaluatorException of the loader's class,
                        // so after logging it lets the loader's default reporter build that
                        // exception; warning and error return nothing, hence the null below.
                        return method.invoke(reporterInst, args);
                    }
                    return null;
                }
            };
            // The proxy is created in the YUI loader so that the interface it implements is the
            // one the compressor constructor accepts.
            Object proxy = Proxy.newProxyInstance(cl, new Class[]{targetClass}, handler);
            Object jscomp = ReflectionUtil.newInstance("com.yahoo.platform.yui.compressor.JavaScriptCompressor", cl,
                    new Object[]{r, proxy},
                    new Class[]{Reader.class, ReflectionUtil.loadClass("org.mozilla.javascript.ErrorReporter", cl)});
            // The parameter types name primitive int and boolean so that reflection finds the
            // matching compress overload; the boxed arguments are unboxed when the call is made.
            ReflectionUtil.invoke(jscomp, "compress", new Object[]{writer, lineBreak, munge, verbose, preserveSemis, disableOptimizations}, new Class[]{Writer.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class});
            return writer.getBuilder().toString();
        } catch (Exception e) {
            // Any reflective or compression failure is rethrown as a build error, with the cause
            // attached.
            throw new ExBuild(e, "Failed to compress input").raise();
        }
    }

    public String compress(String srcData, int lineBreak, boolean munge, boolean verbose, boolean preserveSemis, boolean disableOptimizations) {
        return runYuiCompressor(srcData, lineBreak, munge, verbose, preserveSemis, disableOptimizations);
    }

    @Override
    public String compress(String srcData) {
        // Defaults are a line break of -1, which YUI treats as no line-length limit, munging on,
        // and verbose output, semicolon preservation and optimization disabling all off.
        return compress(srcData, -1, true, false, false, false);
    }
}
