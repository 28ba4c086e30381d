/*
 * Declares the symbol data kept for one source file: its class definitions, explicit defines,
 * tags, references, dependencies, override target and tail-file flag. Adders return either the
 * symbols or the added item, so calls can chain. The dependency sorter orders files using
 * getRequirements, getUses, getOverrideTargetFile, getClasses and isTailFile, and
 * SourceFile.isCoreFile reads getTags. The resolveDependencies overloads take an optional lookup
 * scope and same-cache flag.
 */
package com.sencha.tools.compiler.sources;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SourceFileSymbols {

    ClassPathScopeSymbols getScopeSymbols();

    SourceFileSymbols addClassDefinition(MetaClassDefinition classDef);

    Dependency addDependency(Dependency dependency);

    SourceFileSymbols addExplicitDefine(String className);

    Reference addReference(Reference reference);

    void addReferences(Reference... references);

    SourceFileSymbols addTag(String tag);

    SourceFileSymbols addTags(String[] tagList);

    SourceFileSymbols addTags(Collection<String> tagList);

    List<MetaClassDefinition> getClasses();

    List<Dependency> getDependencies(Dependency.Type dependencyType);

    Dependency getDependency(SourceFile symbolData);

    Dependency getDependency(String className);

    boolean getEnabled();

    List<String> getExplicitDefines();

    String getOverrideTarget();

    SourceFile getOverrideTargetFile();

    List<Reference> getReferences();

    List<Dependency> getRequirements();

    SourceFile getSourceFile();

    Map<String, Boolean> getTags();

    List<Dependency> getUses();

    boolean isTailFile();

    void resolveDependencies();

    void resolveDependencies(ClassPathScope lookupScope);

    void resolveDependencies(boolean sameCacheOnly);

    void resolveDependencies(boolean sameCacheOnly, ClassPathScope lookupScope);

    void setTailFile(boolean enabled);

}
