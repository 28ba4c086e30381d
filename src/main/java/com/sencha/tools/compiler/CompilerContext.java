package com.sencha.tools.compiler;

import com.sencha.command.SenchaConfigManager;
import com.sencha.command.compile.SourceFileList;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.jsb.statements.Statement;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.Preprocessor;
import com.sencha.tools.page.AppBuilder;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 *  Main high-level compiler class for handling the overall compiling state of the pre-processing environment.
 *  Handles setting up the class path scopes, ignores, preprocessor options and save sets, and
 *  topologically sorts the source files.
 */
public class CompilerContext 
{
        private static final Logger _logger = SenchaLogManager.getLogger();

        /**
         * Static, so it replaces the configuration for every context.
         */
        public static void setCurrentConfiguration(Configuration config)
        {
                _currConfiguration = config;
        }

        public static com.sencha.util.Configuration getCurrentConfiguration()
        {
                return _currConfiguration;
        }

        public ClassPathScope getCurrentScope()
        {
                // When no scope was set explicitly, falls back to the last entry of _scopes; with
                // no scopes at all this returns null.
                if (_currentScope == null && _scopes.size() > 0) {
                        _currentScope = _scopes.get(_scopes.size()-1);
                }

                return _currentScope;
        }

        public ClassPathScope setCurrentScope(ClassPathScope scope)
        {
                return (_currentScope = scope);
        }

        /**
         * Sets a single parsing option ("strictSemicolons: false" for example)
         * @param name option name
         * @param value option value
         */
        public void setPreprocessorOption(String name, Object value)
        {
                // A single option goes through the same merge and rebuild path.
                Map<String,Object> opts = new HashMap<String, Object>();
                opts.put(name,value);
                setPreprocessorOptions(opts);
        }

        /**
         * Adds parsing options to the preprocessor.
         * @param options Map of options
         */
        public void setPreprocessorOptions(Map<String,Object> options)
        {
                // A null map skips the merge but still re-syncs the preprocessor; merged keys
                // overwrite earlier values and are never removed.
                if ( options != null )
                        _preprocessorOptions.putAll(options);
                updatePreprocessor();
        }

        private void updatePreprocessor()
        {
                boolean doUpdate = false;
                // The preprocessor is rebuilt only when a merged option is missing from it,
                // differs from it, or the directive-tag setting changed.
                Map<String, Object> target = _preprocessor.getParseOptions();
                for (Map.Entry<String,Object> entry: _preprocessorOptions.entrySet())
                {
                        String name = entry.getKey();
                        Object value = entry.getValue();
                        if ( target.containsKey(name) == false )
                                doUpdate = true;
                        Object current = target.get(name);
                        // Values are compared only when both are non-null; a null value for a key
                        // the preprocessor already holds does not trigger a rebuild.
                        if ( value != null && current != null )
                        {
                                value.toString();
                                current.toString();
                                if ( value.equals(current) == false )
                                        doUpdate= true;
                        }
                }

                if ( _preprocessor.getIncludeDirectiveTags() != _includeDirectiveTags )
                        doUpdate = true;

                if ( doUpdate == true )
                {
                        // A new Preprocessor is built and handed to every registered scope so all
                        // scopes keep sharing one instance.
                        _preprocessor = new Preprocessor();
                        _preprocessor.setParseOptions(_preprocessorOptions);
                        _preprocessor.setIncludeDirectiveTags(_includeDirectiveTags);

                        // update the scopes...
                        for (ClassPathScope scope: _scopes)
                                scope.setPreprocessor(_preprocessor);
                }
        }

        /**
         * Sets the preprocessor to include or exclude directive tags in
         * the compiled source
         * @param include whether to include the tags
         */
        public void setIncludeDirectiveTags(boolean include)
        {
                _includeDirectiveTags = include;
                // Also sets the static Statement.IncludeDirectiveTags, which is shared by every
                // context.
                Statement.IncludeDirectiveTags = include;
                updatePreprocessor();
        }

        /**
         * Creates and adds a new ClassPathScope, scoped to the paths given, whose parent is the
         * current scope. The new scope becomes the current scope.
         *
         * @param paths paths...
         * @return the new {@link ClassPathScope}
         */
        public ClassPathScope createClassPathScope(String... paths)
        {
            // The new scope's parent is the current scope, or null when there is none.
            return createClassPathScope(getCurrentScope(), paths);
        }

        /**
         * Creates a new ClassPathScope with the given parent that is scoped to the paths given.
         * @param parent Parent scope
         * @param paths paths...
         * @return {@link ClassPathScope}
         */
        public ClassPathScope createClassPathScope(ClassPathScope parent, String... paths)
        {
                ClassPathScope scope = new ClassPathScope();
                scope.setParentScope(parent);
                scope.addPaths(paths);
                // The new scope becomes the current scope.
                return setCurrentScope(addClassPathScope(scope));
        }

        public ClassPathScope initClassPathScope(ClassPathScope scope)
        {
            // Applies the ignores and preprocessor to the scope and every ancestor up to the root.
            for (ClassPathScope p = scope; p != null; p = p.getParentScope())
            {
                    p.addIgnores(getIgnoresArray());
                    p.setPreprocessor(_preprocessor);
            }

            return scope;
        }

        public ClassPathScope addClassPathScope(ClassPathScope scope)
        {
                // Registers the scope and each of its ancestors after giving them the current
                // ignores and preprocessor.
                for (ClassPathScope p = initClassPathScope(scope); p != null; p = p.getParentScope())
                {
                        if ( _scopes.contains(p) == false )
                                _scopes.add(p);
                        p.setCompilerContext(this);
                }

                return scope;
        }

        /**
         * Sorts the source files of the given scope.
         * @return {@link SourceFileList} containing the list of classes
         * in topological dependency sort order.
         */
        public SourceFileList topoSort(ClassPathScope scope)
        {
                return scope.topoSort();
        }

        public SourceFileList topoSort()
        {
            return topoSort(getCurrentScope());
        }
        
        private String[] getIgnoresArray()
        {
                return _ignores.toArray(new String[_ignores.size()]);
        }

        public void addIgnore(String ... ignores)
        {
                // The full ignore list is re-applied to every registered scope; scopes added later
                // get it through initClassPathScope.
                Collections.addAll(_ignores, ignores);
                for (ClassPathScope scope: _scopes)
                        scope.addIgnores(getIgnoresArray());
        }

        public void setIncludeNamespace(boolean includeNamespace)
        {
            _includeNamespace = includeNamespace;
        }

        public boolean includeNamespace()
        {
            return _includeNamespace;
        }

        // Includes all files of the current scope
        public void includeAll()
        {
            getCurrentScope().includeAll();
        }

        // Excludes all files of the current scope
        public void excludeAll()
        {
            getCurrentScope().excludeAll();
        }

        public String removeFilePrefix(String source)
        {
                // The CRLF form is tried first; at most one leading prefix is removed, and the
                // source is unchanged while no prefix has been set.
                if ( _sourceFilePrefixCRLF != null && source.startsWith(_sourceFilePrefixCRLF) )
                {
                        source = source.substring(_sourceFilePrefixCRLF.length());
                }
                else if ( _sourceFilePrefixLF != null && source.startsWith(_sourceFilePrefixLF) )
                {
                        source = source.substring(_sourceFilePrefixLF.length());
                }
                return source;
        }

        public void setSourceFilePrefix(String text)
        {
                // Keep the prefix in both LF and CRLF line-ending forms
                if ( text.indexOf("\r\n") >= 0 )
                {
                        _sourceFilePrefixCRLF = text;
                        // Keeps both line-ending forms so either kind of source matches, e.g.
                        // "a\nb" also yields "a\r\nb".
                        _sourceFilePrefixLF = StringUtil.join( text.split("\r\n", -1), "\n");
                }
                else
                {
                        _sourceFilePrefixLF = text;
                        _sourceFilePrefixCRLF = StringUtil.join( text.split("\n", -1), "\r\n");
                }
        }

        /**
         * Return the named save set.
         *
         * @param name
         * the name of the set to return. The value is case sensitive.
         * @return The save set whose name equals the value of {@code name}
         * or {@code null} if the set is not found.
         */
        public SaveSet getSaveSet(String name)
        {
            return _saveSets.get(name);
        }

         /**
         * Indicates whether the named save set is defined.
         *
         * @param name the name of the set.  Note that this parameter is case sensitive.
         * @return {@code true} if the named set exists; otherwise, {@code false}.
         */
        public boolean hasSaveSet(String name)
        {
            return _saveSets.containsKey(name);
        }

        /**
         * Adds an existing {@code SaveSet} object. If a {@code SaveSet} object of the same name already exists, it
         * is replaced by the {@code set} argument.
         *
         * @param set
         * The source set.
         * @return The input {@code set} value so that operations can be chained as appropriate.
         */
        public SaveSet addSaveSet(SaveSet set)
        {
            // Keyed by the set's own name, so a set with the same name replaces the earlier one.
            _saveSets.put(set.getName(), set);
            return set;
        }

        /**
         * Adds a new {@code SaveSet} object using current {@link ClassPathScope}.
         *
         * @param name the name of the new set
         * @return The new {@code SaveSet}
         */
        public SaveSet addSaveSet(String name)
        {
            return addSaveSet(createSaveSet(name));
        }

        /**
         * Creates a new {@code SaveSet} object with the current {@link ClassPathScope}.
         *
         * @param name the name of the new set
         * @return The new {@code SaveSet}
         */
        public SaveSet createSaveSet(String name)
        {
            // Captures the current scope; the set is not registered by name.
            SaveSet set = new SaveSet(name, getCurrentScope());
            return set;
        }

        /**
         * Pop the most recent set from the top of the stack. If successful, the
         * state of that set is restored.
         *
         * @return The popped set.
         */
        public SaveSet popSaveSet()
        {
            // Popping an empty stack is an error, not a no-op.
            if ( _saveStack.isEmpty())
                throw new ExState("Cannot pop when no saved sets have been pushed").raise();

            SaveSet set = _saveStack.remove(_saveStack.size()-1);
            restore(set);

            return set;
        }

        /**
         * Pushes the current state onto an internal stack and returns the pushed state so it can be
         * further modified or used as the basis of a new state.
         *
         * @return The new set.
         */
        public SaveSet pushSaveSet()
        {
            // Pushed sets are named by depth, e.g. the third push is "$push2"; they are not put in
            // _saveSets, so getSaveSet does not find them.
            SaveSet set = createSaveSet("$push" + _saveStack.size());
            _saveStack.add(set);

            return set;
        }

        /**
         * Restores the combined configuration to the state in the {@code SaveSet} object.
         *
         * @param save
         * the {@code SaveSet} describing the state to use
         */
        public void restore(SaveSet save)
        {
            if (save != null)
            {
                ClassPathScope scope = save.getScope();
                setCurrentScope(save.getScope());
                // Everything in the scope is excluded first, so files included after the save was
                // taken are dropped and only the saved ones are re-included.
                scope.excludeAll().include(save.getSourceFiles());
            }
        }

        public SourceFileList getAllSourceFiles(ClassPathScope scope)
        {
                return new com.sencha.command.compile.SourceFileList(scope.getAllSourceFiles());
        }

        public SourceFileList getAllSourceFiles()
        {
                return getAllSourceFiles(getCurrentScope());
        }

        public SourceFileList getEnabledSourceFiles()
        {
                return getEnabledSourceFiles(true);
        }

        public SourceFileList getEnabledSourceFiles(boolean doSort)
        {
                return getEnabledSourceFiles(getCurrentScope(), doSort);
        }

        public SourceFileList getEnabledSourceFiles(ClassPathScope scope, boolean doSort)
        {
                SourceFileList sources;

                // Sorting puts sources in dependency order; without it they come in the scope's
                // own order.
                if ( doSort )
                        sources = topoSort(scope);
                else
                        sources = getAllSourceFiles(scope);

                return sources.getEnabled();
        }

        /**
         * Kinds of files outside the class path that the compile watcher follows.
         */
        public enum WatchFileType
        {
                SASS,
                RUBY,
                RESOURCE,
                JS
        }

        /**
         * Registers a file or folder for the watcher; registering a path again replaces its type.
         */
        public void registerFile(String path, WatchFileType type)
        {
                _watchFiles.put(path, type);
        }

        public Map<String, WatchFileType> getWatchFiles()
        {
                return _watchFiles;
        }

        /**
         * Every registered scope, ancestors included, in the order they were added.
         */
        public Collection<ClassPathScope> getAllScopes()
        {
                return _scopes;
        }

        /**
         * Returns the first registered scope with the given name, or null when there is none.
         */
        public ClassPathScope findScope(String name)
        {
                for (ClassPathScope scope : _scopes)
                {
                        if (name.equals(scope.getName()))
                        {
                                return scope;
                        }
                }
                return null;
        }

        /**
         * Null until an app command creates the builder.
         */
        public AppBuilder getAppBuilder()
        {
                return _appBuilder;
        }

        public void setAppPage(AppBuilder builder)
        {
                _appBuilder = builder;
        }

        public BuildEnvironment getBuildEnvironment()
        {
                return _buildEnvironment;
        }

        public void setBuildEnvironment(BuildEnvironment be)
        {
                _buildEnvironment = be;
        }

        // Collection of all class path scopes
        private List<ClassPathScope> _scopes = new ArrayList<ClassPathScope>();

        // The default class path scope
        private ClassPathScope _currentScope;

        // The default preprocessor
        private Preprocessor _preprocessor = new Preprocessor();

        // Whether to include directive tags in the output
        private boolean _includeDirectiveTags = Statement.IncludeDirectiveTags;

        /**
         * Loaded once when the class is loaded and shared by all contexts.
         */
        private static Configuration _currConfiguration = new SenchaConfigManager().getConfig();

        private List<String> _ignores = new ArrayList<String>();

        private boolean _includeNamespace = false;

        private final Map<String, SaveSet> _saveSets = new HashMap<String, SaveSet>();

        private final List<SaveSet> _saveStack =   new ArrayList<SaveSet>();

        private Map<String,Object> _preprocessorOptions = new HashMap<String,Object>();

        private final Map<String, WatchFileType> _watchFiles = new LinkedHashMap<String, WatchFileType>();

        private AppBuilder _appBuilder;

        private BuildEnvironment _buildEnvironment;

        // Source file prefix in LF and CRLF line-ending forms
        private String _sourceFilePrefixLF;
        private String _sourceFilePrefixCRLF;
}
