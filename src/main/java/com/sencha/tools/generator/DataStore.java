package com.sencha.tools.generator;

import java.io.File;
import java.util.Map;

/**
 * The code generation database of a project: it remembers, for each generated target, which
 * source version and parameters produced it, so that a later generation can rebuild that earlier
 * output as the base of a three-way merge.
 */
public interface DataStore {
    /**
     * What the store knows of the previous generation of a target.
     */
    interface Entry {
        /**
         * Writes the previous generated version of the target into baseFile. Returns false (and
         * writes nothing) when there is none.
         */
        boolean restoreTo(File baseFile);
    }

    /**
     * Records that target is now generated from source with these parameters, and returns what was
     * known of its previous generation.
     */
    Entry get(File target, Generator.SourceFile source, Map<String, Object> parameters);

    /**
     * Writes the store out.
     */
    void save();
}
