/*
 * Represents one source file on a class path and caches the forms derived from it, each computed
 * on first request. Raw text is read from disk, the scope's preprocessor turns it into
 * preprocessed text, optimized text can be set on top of that, and the preprocessed text is parsed
 * into a syntax tree. Setting a tree attaches each comment to the first non-comment node that
 * starts after it, so comments can later be looked up by node. Setting preprocessed source drops
 * the optimized source, and invalidate drops the symbols and, optionally, the derived forms. The
 * sort id and processed flag are marks that the dependency sorter sets and reads during one
 * ordering pass.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.NodeVisitor;
import org.slf4j.Logger;

public class SourceFile {
    public SourceFile(File file, ClassPathEntry classPathEntry,
                      ClassPathScope scope) {
        _file = file;
        _classPathEntry = classPathEntry;
        // Computed once here and reused by getCanonicalPath, getDirectory and toString.
        _canonicalPath = PathUtil.getCanonicalPath(file);
        _scope = scope;
    }

    public File getFile() {
        return _file;
    }

    public String getCanonicalPath() {
        return _canonicalPath;
    }

    public ClassPathScope getScope() {
        return _scope;
    }

    public ClassPathEntry getClassPathEntry() {
        return _classPathEntry;
    }

    public String getRawSource() {
        // Both null and empty count as not loaded, so an existing empty file is reread on every
        // call. A missing file yields a newline, which is non-empty and stops later disk checks.
        if (StringUtil.isNullOrEmpty(_rawSource)) {
            if (getFile().exists()) {
                setRawSource(FileUtil.readUnicodeFile(_file));
            }
            else
                _rawSource = StringUtil.NewLine;
        }
        return _rawSource;
    }

    public void setRawSource(String source) {
        _rawSource = source;
    }

    public String getPreprocessedSource() {
        // Only null triggers preprocessing, so an empty preprocessed result stays cached.
        if (_preprocessedSource == null) {
            Preprocessor proc = getScope().getPreprocessor();
            // Goes through the setter so that any optimized source built from older text is
            // dropped.
            setPreprocessedSource(proc.preprocessJsSource(getRawSource()));
        }

        return _preprocessedSource;
    }

    public void setPreprocessedSource(String source) {
        _preprocessedSource = source;
        // null any dependents
        _optimizedSource = null;
        _optimized = false;
    }

    public boolean isOptimized() {
        return _optimized;
    }

    public void setOptimizedSource(String source) {
        _optimizedSource = source;
        _optimized = true;
    }

    /**
     * Returns optimized source if available, else preprocessed source.
     */
    public String getOptimizedSource() {
        // An empty optimized string counts as absent; the fallback may read and preprocess the
        // file.
        if (!StringUtil.isNullOrEmpty(_optimizedSource))
            return _optimizedSource;

        return getPreprocessedSource();
    }

    public AstRoot getAstRoot() {
        if (_astRoot == null) {
            Preprocessor proc = getScope().getPreprocessor();
            // Parses the preprocessed text, never the optimized text.
            setAstRoot(proc.parseJsSource(getPreprocessedSource(),
                    getCanonicalPath()));
        }

        return _astRoot;
    }

    public void setAstRoot(AstRoot root) {
        _astRoot = root;

        // Comments are mapped only while no mapping exists. A later non-null tree keeps the
        // earlier mapping, and only setting null clears it.
        if (root != null && _commentsByNode.isEmpty()) {
            SortedSet<Comment> comments = root.getComments();
            if (comments != null && !comments.isEmpty()) {
                // Rhino keeps comments sorted by position, so the list is in document order and
                // connectNodeComments can drain it from the front.
                _unclaimedComments.addAll(comments);
                // The visit is pre-order, so a node claims its preceding comments before any of
                // its children can.
                root.visit(new NodeVisitor() {
                    public boolean visit(AstNode node) {
                        if (!(node instanceof Comment)) {
                            connectNodeComments(node);
                        }
                        // Returning true makes the visitor descend into this node's children.
                        return true;
                    }
                });
            }
        } else if (_astRoot == null) {
            _commentsByNode.clear();
            _unclaimedComments.clear();
        }
    }

    public List<Comment> getCommentsForNode(AstNode node) {
        // Lookup is by start position. A node with no attached comments, or one sharing a start
        // with the node that claimed them, gets that position's list or an empty list.
        return ObjectUtil.notNull(_commentsByNode.get(node.getAbsolutePosition()),
                Collections.<Comment>emptyList());
    }

    public void connectNodeComments(AstNode node) {
        // connect node to any previous comments that haven't been claimed
        Integer pos = node.getAbsolutePosition();
        List<Comment> nodeComments = null;

        // Claims every unclaimed comment that starts before this node, stopping at the first one
        // that does not. For example, with comments at 0 and 20, a node at 10 claims only the
        // first, and a node at 30 then claims the second.
        while (!_unclaimedComments.isEmpty() &&
                pos > _unclaimedComments.get(0).getAbsolutePosition()) {
            if (nodeComments == null) {
                nodeComments = new ArrayList<Comment>();
                // The list is created only when a comment is claimed, so nodes with nothing before
                // them get no map entry.
                _commentsByNode.put(pos, nodeComments);
            }

            Comment comment = _unclaimedComments.remove(0);
            nodeComments.add(comment);

            Token.CommentType commentType = comment.getCommentType();
            // Only the first JSDoc comment claimed becomes the node's doc node. A doc node that is
            // already set is kept.
            if (commentType == Token.CommentType.JSDOC
                    && node.getJsDocNode() == null) {
                node.setJsDocNode(comment);
            }
        }
    }

    public void setFullyOptimized(boolean optimized) {
        _fullOptimized = optimized;
    }

    public boolean isFullyOptimized() {
        return _fullOptimized;
    }

    public void invalidate() {
        invalidate(false);
    }

    public void invalidateAllSources(){
        // Clearing raw source as well makes the next getRawSource reread the file.
        _rawSource = null;
        invalidate(true);
    }

    /**
     * With false, only symbols are dropped. With true, derived sources, the tree and the
     * optimization flags are dropped too, and the comment maps are cleared with the tree, but raw
     * source stays.
     */
    public void invalidate(boolean clearSources) {
        if (clearSources) {
            _preprocessedSource = null;
            _optimizedSource = null;
            setAstRoot(null);
            _optimized = false;
            _fullOptimized = false;
        }

        _symbols = null;
    }

    public String getName() {
        return _file.getName();
    }

    public String getDirectory() {
        // Cached after the first call; it is based on the canonical path taken at construction.
        if (_directory == null)
            _directory = PathUtil.getParentPath(getCanonicalPath());
        return _directory;
    }

    public void setEnabled(boolean enable) {
        _enabled = enable;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public SourceFileSymbols getSymbols() {
        // Rebuilt as a fresh SymbolData after any invalidate call.
        if (_symbols == null)
            _symbols = new SymbolData(this);
        return _symbols;
    }

    public String getRelativePathFromClassPathEntry() {
        return PathUtil.getRelativePath(_classPathEntry.getPath(),
                PathUtil.getCanonicalPath(_file));
    }

    @Override
    public String toString() {
        return getCanonicalPath();
    }

    /**
     * True when the file carries any of the tags in the scope's core-file list. The list is split
     * with StringUtil.split; a file without tags is never core.
     */
    public boolean isCoreFile() {
        Map<String, Boolean> tags = getSymbols().getTags();
        if (tags == null || tags.isEmpty())
            return false;

        for(String tag : StringUtil.split(_scope.getTagsForCoreFiles())){
            if(tags.containsKey(tag))
                return true;
        }

        return false;
    }

    public void addReference(Reference r) {
        getSymbols().addReference(r);
    }

    /**
     * Compared against the sorter's per-pass id to detect revisits and cycles. The setter returns
     * this so that calls can be chained.
     */
    SourceFile setSortId(long id) {
        _sortId = id;
        return this;
    }

    long getSortId() {
        return _sortId;
    }

    SourceFile setProcessed(boolean processed) {
        _processed = processed;
        return this;
    }

    boolean getProcessed() {
        return _processed;
    }

    /**
     * Keyed by the absolute start position of the node that claimed the comments.
     */
    private final Map<Integer, List<Comment>> _commentsByNode = new HashMap<Integer, List<Comment>>();
    /**
     * Comments of the current tree not yet attached to a node, kept in position order and consumed
     * from the front.
     */
    private final List<Comment> _unclaimedComments = new ArrayList<Comment>();

    private String _canonicalPath;
    private File _file;
    private ClassPathEntry _classPathEntry;
    private ClassPathScope _scope;
    private String _rawSource;
    private String _preprocessedSource;
    private String _optimizedSource;
    private AstRoot _astRoot;
    private boolean _enabled = true;
    private SourceFileSymbols _symbols;
    private String _directory;
    private boolean _optimized;
    private boolean _fullOptimized;
    private long _sortId;
    private boolean _processed;


    private static final Logger _logger = SenchaLogManager.getLogger();
}
