/*
 * Runs a configurable chain of AST visitors over every source file in a compiler context and
 * stores the regenerated source on each file. Callers register visitors through addProcessor or
 * the setup helpers before doBuild runs. doBuild then hands each file's AST to every visitor in
 * registration order with the current scope's symbols, so later visitors see the changes made by
 * earlier ones. Files already flagged fully optimized are skipped, which keeps a repeated build
 * from reprocessing them.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.AstVisitor;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.DefinePreprocessor;
import com.sencha.tools.compiler.sources.DefineRewriter;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.StringBuilderPluginImpl;
import com.sencha.tools.compiler.sources.TemplatePluginImpl;
import com.sencha.tools.generator.XTemplateTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.ast.AstRoot;
import org.slf4j.Logger;

/**
 * Builder that optimizes sources in a context (filters and processes ast to
 * generate optimized source code).
 */
public class Optimizer extends BaseBuilder {
    /**
     * Appends to the chain and returns this so registrations can be chained; adding the same
     * visitor twice makes it run twice per file.
     */
    public Optimizer addProcessor(AstVisitor<ClassPathScopeSymbols> processor) {
        _processors.add(processor);
        return this;
    }

    public void setupDefineProcessor() {
        addProcessor(new DefinePreprocessor());
    }

    /**
     * Registers the preprocessor first and then the rewriter, so the rewriter always runs after
     * preprocessing; includeMetadata is copied now, so changing it afterwards does not affect this
     * rewriter.
     */
    public void setupDefineRewriter(final XTemplateTransformer tpl) {
        setupDefineProcessor();
        DefineRewriter dr = new DefineRewriter(new TemplatePluginImpl(tpl));
        dr.includeMetadata = this.includeMetadata;
        addProcessor(dr);
    }

    /**
     * Same as the template variant, but the rewriter output goes through a StringBuilder-based
     * plugin.
     */
    public void setupDefineRewriter() {
        setupDefineProcessor();
        DefineRewriter dr = new DefineRewriter(new StringBuilderPluginImpl());
        dr.includeMetadata = this.includeMetadata;
        addProcessor(dr);
    }

    @Override
    public CompilerContext doBuild(final CompilerContext context) {
        Collection<SourceFile> sources = context.getAllSourceFiles();
        ClassPathScope scope = context.getCurrentScope();
        _logger.info("Building optimized concatenated output..");
        for (SourceFile sf : sources) {
            try {
                if (!sf.isFullyOptimized()) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("optimizing code for {}", sf.getCanonicalPath());
                    }
                    AstRoot root = sf.getAstRoot();
                    for (AstVisitor<ClassPathScopeSymbols> opt : _processors) {
                        if (_logger.isTraceEnabled()) {
                            _logger.trace("writing file : {}",  sf.getCanonicalPath());
                        }
                        opt.doVisit(root, scope.getScopeSymbols());
                    }
                    // The AST is serialized only after all visitors finish, then the file is
                    // flagged so a later build skips it.
                    sf.setOptimizedSource(root.toSource());
                    sf.setFullyOptimized(true);
                    // release the AST to save memory
                    sf.setAstRoot(null);
                }
            } catch (Exception e) {
                // Any failure, including one from a visitor, is wrapped with the failing file's
                // path, which stops the loop at that file.
                throw new ExBuild(e, "failed optimizing " + sf.getCanonicalPath()).raise();
            }
        }
        return context;
    }

    public boolean includeMetadata = false;

    private static final Logger _logger = SenchaLogManager.getLogger();
    private List<AstVisitor<ClassPathScopeSymbols>> _processors =
      new ArrayList<AstVisitor<ClassPathScopeSymbols>>();
}
