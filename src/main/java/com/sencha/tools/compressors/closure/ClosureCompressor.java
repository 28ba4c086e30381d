package com.sencha.tools.compressors.closure;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compressors.Compressor;

import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * Compresses JavaScript with the Closure Compiler's simple optimizations. Its warnings and errors
 * are logged as compiler messages; any error fails the build.
 */
public class ClosureCompressor implements Compressor
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Name given to the input, so messages point at the compressed output.
     */
    private static final String INPUT_NAME = "input.js";

    @Override
    public String compress(String data)
    {
        // The compiler's own printing is dropped; its messages are logged from the result below.
        Compiler compiler = new Compiler(new PrintStream(OutputStream.nullOutputStream()));

        CompilerOptions options = new CompilerOptions();
        CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        // Sources are ES5 (they passed the Rhino parser), and the output stays ES5 without a
        // "use strict" prologue, so nothing is transpiled or made strict.
        options.setLanguageIn(CompilerOptions.LanguageMode.ECMASCRIPT5);
        options.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);
        options.setEmitUseStrict(false);

        _logger.debug("compressing {} characters with closure compiler", data.length());
        Result result = compiler.compile(
                SourceFile.fromCode("externs.js", ""),
                SourceFile.fromCode(INPUT_NAME, data),
                options);

        for (JSError warning : result.warnings)
        {
            CompilerMessage.ClosureWarn.log(warning.getSourceName(), warning.getLineno(), warning.getCharno(), warning.getDescription());
        }
        for (JSError error : result.errors)
        {
            CompilerMessage.ClosureError.log(error.getSourceName(), error.getLineno(), error.getCharno(), error.getDescription());
        }

        if (!result.success)
        {
            throw new ExBuild("Closure compiler failed with {0} error(s)", result.errors.size()).raise();
        }
        return compiler.toSource();
    }
}
