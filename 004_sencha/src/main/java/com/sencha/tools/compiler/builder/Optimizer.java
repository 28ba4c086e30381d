/*
 * Runs each JavaScript source in a SourceFileCache through a chain of AST visitors and stores the
 * regenerated text back on the file. doBuild first rebuilds the built-in visitors from the public
 * flags and puts them ahead of any visitors added with addProcessor. It then parses each source
 * with the cache's context and lets the visitors, in list order, change the same tree. Finally it
 * replaces the file's source with the tree's printed form. The flags are read only inside doBuild,
 * so set them before building.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.DefinePreprocessor;
import com.sencha.tools.compiler.DefineRewriter;
import com.sencha.tools.compiler.ast.AstVisitor;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ast.AstRoot;
import org.slf4j.Logger;

public class Optimizer extends BaseBuilder
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * When true, each build adds a DefineRewriter to the built-in visitors.
     */
    public boolean enableDefineRewrites = true;
    public boolean enableDefinePreprocessor = true;
    /**
     * Copied onto the DefineRewriter when it is created, so it has an effect only while
     * enableDefineRewrites is true.
     */
    public boolean includeMetadata = false;
    
    public Optimizer()
    {
    }
    
    /**
     * Visitors in the order they run over each parsed tree; after loadProcessors the built-ins sit
     * at the front.
     */
    private List<AstVisitor<SourceFileCache>> _processors = new ArrayList<AstVisitor<SourceFileCache>>();
    /**
     * Built-ins made by the latest loadProcessors call, kept so the next call can remove exactly
     * these and no caller-added visitor.
     */
    private List<AstVisitor<SourceFileCache>> _builtins = new ArrayList<AstVisitor<SourceFileCache>>();
    /**
     * Appends a visitor and returns this for chaining; because built-ins are later inserted at
     * index 0, a visitor added here runs after the preprocessor and rewriter.
     */
    public Optimizer addProcessor(AstVisitor<SourceFileCache> processor)
    {
        _processors.add(processor);
        return this;
    }
    
    private void loadProcessors()
    {
        // Only the processors added here by a previous build are dropped, so repeated builds don't
        // stack duplicates and anything added through addProcessor is kept.
        _processors.removeAll(_builtins);
        _builtins.clear();
        
        if (enableDefinePreprocessor)
        {
            _builtins.add(new DefinePreprocessor());
        }
        
        if (enableDefineRewrites)
        {
            DefineRewriter dr = new DefineRewriter();
            dr.includeMetadata = includeMetadata;
            _builtins.add(dr);
        }
        // Index 0 makes the preprocessor run first, then the rewriter, then custom visitors; with
        // both flags false nothing is inserted.
        _processors.addAll(0, _builtins);
    }

    @Override
    public SourceFileCache doBuild(SourceFileCache cache)
    {
        loadProcessors();
        
        _logger.info("Building optimized concatenated output..");
        
        List<SourceFile> sources = cache.getSourceFiles();
        for (SourceFile sf: sources)
        {
            {               
                try
                {
                    if (_logger.isTraceEnabled())
                    {
                        _logger.trace("processing : {}", sf.getFullPath());
                    }
                    
                    // A fresh tree is parsed per file, and visitors change it in place, so each
                    // one sees the changes of those before it.
                    AstRoot root = cache.getContext().parse(sf.getSource());
                    for (AstVisitor<SourceFileCache> opt: _processors)
                    {
                        if (_logger.isTraceEnabled())
                        {
                            _logger.trace("writing file : {}", sf.getFile().getCanonicalPath());
                        }
                        opt.doVisit(root, cache);
                    }
                    // Reached only after every visitor succeeded; if any throws, the file keeps
                    // its previous source and the build stops with that file's path in the error.
                    sf.setSource(root.toSource());
                }
                catch(Exception e)
                {
                    throw new ExBuild(e, "failed optimizing " + sf.getFullPath()).raise();
                }
            }
        }
        return cache;
    }

}
