package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Enables a file and everything it requires or uses, each file at most once. An override whose
 * target class is not enabled yet is parked under that target and enabled only once the target
 * itself is processed here.
 */
class TransitiveEnabler {

    private final Logger _logger = SenchaLogManager.getLogger();
    private Set<SourceFile> _processed = new HashSet<SourceFile>();
    private ClassPathScope _scope;
    private Map<SourceFile, List<SourceFile>> _pending = new HashMap();

    public TransitiveEnabler(ClassPathScope scope) {
        _scope = scope;
    }

    void enableTransitiveDependencies(SourceFile file) {
        if (_processed.contains(file)) {
            return;
        }
        _logger.debug("Enabling transitive dependencies for {}", file.getCanonicalPath());
        // Marked before recursing, so a dependency cycle that leads back to this file stops at the
        // check above.
        _processed.add(file);
        file.setEnabled(true);
        SourceFileSymbols symbols = file.getSymbols();

        List<SourceFile> requirements = new ArrayList<>();
        for (Dependency d : symbols.getRequirements()) {
            requirements.add(d.getTarget());
        }

        for (Dependency d : symbols.getUses()) {
            requirements.add(d.getTarget());
        }


        // Special case: a class type was compiled in earlier, but then an override
        // for that class came in. For purposes of compiler ordering, the file that
        // wants to enable that file now needs to get enabled later.
        if (_pending.containsKey(file)) {
            // Parked overrides go after the file's own requirements, so they are enabled later
            // than those.
            requirements.addAll(_pending.get(file));
        }

        for (SourceFile sf : requirements) {
            SourceFileSymbols req = sf.getSymbols();
            // Special case: an override was included in this build, but its
            // actual class is not.
            if (req.getOverrideTargetFile() != null) {
                SourceFile target = req.getOverrideTargetFile();
                // The override waits under its target. If the target is never passed to this
                // method, the override stays disabled.
                if (!target.getEnabled()) {
                    if (!_pending.containsKey(target)) {
                        _pending.put(target, new ArrayList<SourceFile>());
                    }
                    _pending.get(target).add(sf);
                } else {
                    enableTransitiveDependencies(sf);
                }
            } else {
                enableTransitiveDependencies(sf);
            }
        }

    }

}
