/*
 * Records one dependency of a source file on a named class, tag or file: the reference kind, the
 * file holding it, the AST node it came from, and flags that later steps read. A reference marked
 * inactive counts as a uses reference, and getPriority ranks references by that and by whether
 * their kind is explicit.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.StringUtil;

import org.mozilla.javascript.ast.AstNode;

public class Reference {

    private ReferenceType _type;
    private SourceFile _sourceFile;

    private String _referenceName;
    private AstNode _node;
    private AstNode _referenceNode;
    /**
     * Defaults to true; ReferenceVisitor sets it from its own active state when creating
     * references.
     */
    private boolean _active = true;
    private String _overrideClassName;
    private boolean _isFileReference;
    private boolean _skipSimpleRewrite;
    private boolean _allowNoMatchingFiles;
    private boolean _isExternal;

    public Reference(String refName, ReferenceType type, SourceFile file) {
        this(refName, type, file, null);
    }

    public Reference(String refName, ReferenceType type, SourceFile file, AstNode node) {
        _type = type;
        _sourceFile = file;
        _node = node;
        _referenceName = refName;
    }

    public SourceFile getSourceFile() {
        return _sourceFile;
    }

    public void setActive(boolean active) {
        _active = active;
    }

    public boolean isActive() {
        return _active;
    }

    public ReferenceType getReferenceType() {
        return _type;
    }

    public String getReferenceName() {
        return _referenceName;
    }

    public AstNode getNode() {
        return _node;
    }

    public boolean isUses() {
        // A reference is a uses reference when its type says so or when it is inactive, so an
        // inactive StaticReference counts as uses.
        return _type.isUses() || !_active;
    }

    public Reference setReferenceNode(AstNode node) {
        _referenceNode = node;
        return this;
    }

    public AstNode getReferenceNode() {
        return _referenceNode;
    }

    public Reference setSkipSimpleRewrite(boolean skip) {
        _skipSimpleRewrite = skip;
        return this;
    }

    public boolean getSkipSimpleRewrite() {
        return _skipSimpleRewrite;
    }

    public void setIsFileReference(boolean enable) {
        _isFileReference = enable;
    }

    public boolean isFileReference() {
        return _isFileReference;
    }

    public boolean isTagReference() {
        return _referenceName.startsWith("@");
    }

    public void setExternal(boolean enable) {
        _isExternal = enable;
    }

    public boolean isExternal() {
        return _isExternal;
    }

    public void setOverrideClassName(String name) {
        _overrideClassName = name;
    }

    public String getOverrideClassName() {
        return _overrideClassName;
    }

    public void setAllowNoMatchingFiles(boolean enable) {
        _allowNoMatchingFiles = enable;
    }

    public boolean allowNoMatchingFiles() {
        // Either this reference's own flag or its type can allow a name that matches no files.
        return _allowNoMatchingFiles || _type.allowNoMatchingFiles();
    }

    @Override
    public String toString() {
        // Formatted as path::TYPE::name, using the source file's canonical path and the enum
        // constant name.
        return StringUtil.formatString("%s::%s::%s", _sourceFile.getCanonicalPath(), _type.name(), _referenceName);
    }

    /**
     * Uses references start at 1 and others at 2, times 10 for explicit types: an active
     * ClassRequire gives 20, ClassUses 10, an active ExtCreateCall 2, an inactive StaticReference
     * 1.
     */
    public int getPriority() {
        int pri = 1;
        if (isUses()) {
            pri = 1;
        } else {
            pri = 2;
        }

        if (_type.isExplicit()) {
            pri = pri * 10;
        }

        return pri;
    }
}
