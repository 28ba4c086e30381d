package com.sencha.tools.compiler.sources;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One directed edge from a source file to a target file that collects every reference between
 * them. Its type follows the highest-priority reference.
 */
public class Dependency {

    /**
     * Both canonical paths joined by a colon, so each ordered pair of files has one key.
     */
    public String getKey() {
        return StringUtil.formatString("%s:%s", _source.getCanonicalPath(), _target.getCanonicalPath());
    }

    public static enum Type { Requirement, Uses };

    public Dependency(SourceFile source, SourceFile target) {
        _source = source;
        _target = target;
        // Starts as Uses with priority 0, so a reference with priority 0 or below never changes
        // the type.
        _type = Type.Uses;
        _depPriority = 0;
    }

    public SourceFile getSource() {
        return _source;
    }

    public SourceFile getTarget() {
        return _target;
    }

    public Dependency addReference(Reference ref) {
        _references.add(ref);
        int pri = ref.getPriority();
        // The comparison is strict: on a tie, the first reference that reached that priority keeps
        // deciding the type.
        if (pri > _depPriority) {
            _type = ref.isUses() ? Type.Uses : Type.Requirement;
            // we need to store the highest priority for this dependency
            // so that if we add additional references that are of
            // higher priority can upgrade the dependency
            // (say from uses to requires).
            _depPriority = pri;
        }
        return this;
    }

    public Type getType() {
        return _type;
    }

    public List<Reference> getReferences() {
        return _references;
    }

    private SourceFile _source, _target;
    private Type _type;
    private int _depPriority;  // see comment in addReference as to what is this
    private List<Reference> _references = new ArrayList<>();
}
