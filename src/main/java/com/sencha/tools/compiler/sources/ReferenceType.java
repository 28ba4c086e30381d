/*
 * Lists the kinds of reference a source file can make. Five kinds carry the uses flag, and two
 * fixed sets mark the explicit kinds and the kinds allowed to match no files.
 */
package com.sencha.tools.compiler.sources;

public enum ReferenceType {
    ExtRequire,
    ClassRequire,
    ClassUses(true),
    ClassExtend,
    ClassMixin,
    ClassDefinition,
    StaticReference,
    DirectInstantiation,
    XTypeReference,
    FTypeReference,
    PTypeReference,
    XClassReference,
    DirectiveRequire,
    DirectiveTagRequire,
    DirectiveFileRequire,
    DirectiveUses(true),
    DirectiveTagUses(true),
    DirectiveFileUses(true),
    MVC,
    MixinOverride,
    GenericAutoDependency,
    ApplicationAutoDependency,
    ExtCreateCall,
    ExtWidgetCall,
    ExtSetupCall,
    ExtApplicationCall,
    ExternalRequirement,
    ExternalUses(true);

    private boolean _isUses;

    /**
     * Types declared without an argument are not uses references.
     */
    private ReferenceType() {
        this(false);
    }

    private ReferenceType(boolean uses) {
        _isUses = uses;
    }

    public boolean isUses() {
        return _isUses;
    }

    public boolean isExplicit() {
        // Reference.getPriority multiplies these kinds by ten; ClassUses is in this set while
        // ExternalUses is not.
        return this == ClassRequire ||
                this == ClassUses ||
                this == ClassExtend ||
                this == ClassMixin ||
                this == ExtRequire ||
                this == ExternalRequirement;
    }

    public boolean allowNoMatchingFiles() {
        // Reference.allowNoMatchingFiles accepts a name that matches no files when its type is one
        // of these.
        return this == XTypeReference ||
               this == FTypeReference ||
               this == PTypeReference ||
               this == DirectiveTagRequire ||
               this == DirectiveTagUses ||
               this == ClassDefinition;
    }
}
