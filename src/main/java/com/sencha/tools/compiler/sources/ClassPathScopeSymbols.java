/*
 * Query side of a scope's symbol table: class definitions, alternate names, aliases and xtypes,
 * the files that define names, and dependency resolution over the scope's source files.
 * ClassPathScope builds one per scope and forwards class lookups to it.
 */
package com.sencha.tools.compiler.sources;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ClassPathScopeSymbols {

  Map<String, MetaClassDefinition> getAllClasses();

  Map<String, String> getAlternateClassNames();


  Preprocessor getPreprocessor();

  Collection<SourceFile> getSourceFiles();

  ClassPathScope getScope();


  Map<String, String> getAliases();

  boolean isNameDefined(String name);

  List<SourceFile> getFilesForDefinedName(String name);

  MetaClassDefinition getClassForName(String className);


  List<String> getXTypesForClass(String className);

  List<String> getShallowXTypesForClass(String className);

  List<MetaClassDefinition> getOverridesForMixin(String mixinName);

  String resolveClassName(String className);


  void resolveDependencies();

  void resolveDependencies(boolean force);

  /**
   * ClassPathScope.reProcessReferences calls this with force true, passing the scope the
   * reprocessing started from.
   */
  void resolveDependencies(boolean force, ClassPathScope scope);
}
