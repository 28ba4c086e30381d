/*
 * Writes the optimized source of each enabled file to the writer, each followed by a newline, in
 * the order the context returns them. When built with a context, that context strips file prefixes
 * from each chunk.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;

import java.io.Writer;

import org.slf4j.Logger;

public class SimpleConcatenator extends BaseConcatenator {

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    public SimpleConcatenator(CompilerContext context) {
        // The context may be null; in that case doConcat writes each file's source unchanged.
        _context = context;
    }

    public SimpleConcatenator() {
        this(null);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Methods">
    @Override
    public void doConcat(CompilerContext context, Writer writer) {
        try {
            for (SourceFile sf : context.getEnabledSourceFiles()) {
                _logger.debug("Concat file: {}", sf.getCanonicalPath());
                String code = sf.getOptimizedSource();
                // Prefix removal uses the constructor's context, not the context passed to
                // doConcat.
                if (_context != null) {
                    code = _context.removeFilePrefix(code);
                }
                writer.append(code).append(StringUtil.NewLine);
            }
        } catch (Exception ex) {
            // Any write or read failure is wrapped, which stops concatenation partway through the
            // output.
            throw new ExBuild(ex).raise();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fields">
    private static final Logger _logger = SenchaLogManager.getLogger();
    private final CompilerContext _context;

    //</editor-fold>
}
