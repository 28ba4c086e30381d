/*
 * Acts as the parent of the compile sub-commands: each create method builds one of them bound to
 * this object, and they all reach the shared CompilerContext through getContext. That context is
 * set up lazily on first access, where the build environment's preprocessor options and class-path
 * scope are layered onto it. On every access, save sets for registered compiled pages that lack
 * one are also computed. Options set on this command, such as classpath, ignore, prefix and
 * preprocessor options, write into the same context. A temp directory, defaulting to a fixed
 * relative name, is shared by sub-commands and deleted on destroy unless it is marked to be kept.
 */
package com.sencha.command.compile;

import com.sencha.cli.Arguments;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseConfigCommands;
import com.sencha.command.compile.app.AppResourcesCommand;
import com.sencha.command.compile.app.CacheManifestCommand;
import com.sencha.command.compile.app.DeltasCommand;
import com.sencha.command.compile.app.LoadAppCommand;
import com.sencha.command.compile.app.MarkupCommand;
import com.sencha.command.compile.app.MicroloadCommand;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.tools.page.AppBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Compile sources to produce concatenated output and metadata")
public class CompileCommands extends BaseConfigCommands
{
	public ConcatenateCommand createConcatenate()
	{ return new ConcatenateCommand(this); }

	public ExcludeCommand createExclude()
	{ return new ExcludeCommand(this); }

	public IncludeCommand createInclude()
	{ return new IncludeCommand(this); }

	public IntersectCommand createIntersect()
	{ return new IntersectCommand(this); }

	public MetadataCommand createMetadata()
	{ return new MetadataCommand(this); }

	public OptimizeCommand createOptimize()
	{
		// Creating an optimize sub-command also switches the shared context to include namespaces,
		// even before the sub-command runs.
		getContext().setIncludeNamespace(true);
		return new OptimizeCommand(this);
	}

	public PageCommand createPage()
	{ return new PageCommand(this); }

	/**
	 * Pop and push receive the context itself, which causes initialization and page-set loading at
	 * creation time.
	 */
	public PopCommand createPop()
	{ return new PopCommand(getContext()); }

	public PushCommand createPush()
	{ return new PushCommand(getContext()); }

	public RestoreSetCommand createRestore()
	{ return new RestoreSetCommand(); }

	public SassCommand createSass()
	{ return new SassCommand(this); }

	public SaveSetCommand createSave()
	{ return new SaveSetCommand(); }

	public ShowIgnoredCommand createShowIgnored()
	{ return new ShowIgnoredCommand(this); }

	public UnionCommand createUnion()
	{ return new UnionCommand(this); }

	public ResourceCommand createResources()
	{ return new ResourceCommand(this); }

	public RequireCommand createRequire()
	{ return new RequireCommand(this); }

	public ClassPathCommand createClasspath()
	{ return new ClassPathCommand(this); }

	public LoadAppCommand createLoadApp()
	{return new LoadAppCommand(this);}

	public MicroloadCommand createMicroload()
	{return new MicroloadCommand(this);}

	public MarkupCommand createMarkup()
	{ return new MarkupCommand(this); }

	public DeltasCommand createDeltas()
	{ return new DeltasCommand(this); }

	public CacheManifestCommand createCacheManifest()
	{ return new CacheManifestCommand(this); }

	public LoadRefsCommand createLoadRefs()
	{ return new LoadRefsCommand(this); }

	public AppResourcesCommand createAppResources()
	{ return new AppResourcesCommand(this); }

	@Override
	public void doDestroy()
	{
		super.doDestroy();
		// Runs after the parent's teardown; deleteTempDir calls getContext, so it can still
		// initialize the context at this point.
		deleteTempDir();
	}

	public CompilerContext getContext()
	{
		// Initialization runs once, but page sets are recalculated on every call for any page
		// added since the last call.
		if (!_initialized)
		{
			initContext();
			_initialized = true;
		}

		loadPageSets();
		return _context;
	}
        
	public void initContext()
	{
		_logger.debug("initializing compile context");
		// The configuration is published before loadConfigSettings, which reads the build
		// environment built from it.
		CompilerContext.setCurrentConfiguration(getConfiguration());
		loadConfigSettings();
		_context.setBuildEnvironment(getBuildEnvironment());
		_logger.debug("compile context initialized");
	}

	private void loadConfigSettings()
	{
		BuildEnvironment env = getBuildEnvironment();
		if (env != null)
		{
			String envName = env.getEnvironmentNameOrType();
			_logger.debug("loading build environment configuration for {}", envName);
			setPreprocessorOptionsOnContext(env.getPreprocessorOptions(), _context);
			ClassPathScope current = _context.getCurrentScope();
			ClassPathScope scope = env.getClassPathScope();
			// The environment's scope chain is hung under the existing current scope by its root,
			// then made current, so lookups fall back to the earlier scopes.
			scope.getRootClassPathScope().setParentScope(current);
			_context.addClassPathScope(scope);
			_context.setCurrentScope(scope);
			_logger.debug("build environment config for {} loaded", envName);
		}
	}

	/**
	 * Uses _context directly rather than getContext, which calls this method, so there is no
	 * recursion.
	 */
	public void loadPageSets()
	{
		ClassPathScope scope;
		for (CompiledPage page : _namedPages.values())
		{
			// A page whose set name already exists is skipped, so each page's set is computed only
			// once, and a set saved under the same name is never replaced.
			if (!_context.hasSaveSet(page.getName()))
			{
				String tagName = page.getPage().tagName;
				if (_logger.isTraceEnabled())
				{
					_logger.trace("calculating set for page {}", tagName);
				}

				scope = page.getScope();
				// Resets the page's scope to nothing enabled, then enables files tagged with the
				// page's tag plus everything they depend on.
				scope.excludeAll().enableTransitiveDependencies(new TagFilter(tagName));

				SaveSet saveSet = new SaveSet(page.getName(), scope);
				_context.addSaveSet(saveSet);
			}
		}
	}

	@Doc("Add one or more folders to the classpath")
	public void setClasspath(String path)
	{
		// Accepts "dir1,dir2@tag1,tag2": folders before "@" form a new scope, and tags after it
		// are applied while loading; text after a second "@" is ignored.
		String[] parts = StringUtil.split(path, "@");
		ClassPathScope scope = getContext().createClassPathScope(StringUtil.split(parts[0], ","));
		if (parts.length > 1)
		{
			String[] tags = StringUtil.split(parts[1], ",");
			scope.addTagDuringLoad(tags);
		}
	}

	@Doc("Enable the debug option for the js directive parser")
	public void setDebug(boolean debug)
	{ setOptions(StringUtil.formatString("debug:%s", debug)); }

	@Doc("Ignore files in the classpath with names containing substrings (comma separated)")
	public void setIgnore(String path)
	{ getContext().addIgnore(StringUtil.split(path, ",")); }

	@Doc("The file with header or license prefix to remove from source files")
	public void setPrefix(File file)
	{
		String text = FileUtil.readFile(file);
		_logger.debug("Prefix file: {}", PathUtil.getCanonicalFile(file));
		getContext().setSourceFilePrefix(text);
	}

	public void setIncludePreprocessorTags(boolean enable)
	{ getContext().setIncludeDirectiveTags(enable); }

	@Doc("Sets options for the js directive parser (name:value,...)")
	public void setOptions(String opts)
	{ setPreprocessorOptionsOnContext(opts, getContext()); }

	protected void addNamedPage(String name, CompiledPage page)
	{
		_namedPages.put(name, page);
	}

	@Doc("Stores the currently enabled set of files by a given name")
	public class SaveSetCommand extends Command
	{
		public void execute(String setName)
		{ getContext().addSaveSet(setName); }
	}

	@Doc("Restores the enabled set of files from a previously saved set")
	public class RestoreSetCommand extends Command
	{
		public void execute(String setName)
		{
			// Page sets are loaded before lookup so that a page's name can be restored like any
			// saved set.
			loadPageSets();

			SaveSet saveSet = getContext().getSaveSet(setName);
			if (saveSet == null)
			{
				throw new ExArg("No file set named \"{0}\" to restore", setName).raise();
			}

			CompilerContext context = getContext();
			context.restore(saveSet);
		}
	}

	@Doc("controls the temp directory root location used by page and app commands")
	public void setTempDirectory(String dir)
	{ setTempDirectory(new File(dir)); }

	@Private
	@Doc("enables keeping the temp directory after compile completion")
	public void setKeepTempDirectory(boolean enable)
	{ _keepTempDir = enable; }

	@Override
	public void dispatch(Arguments args)
	{ super.dispatch(args); }

	public final void deleteTempDir()
	{
		File tmpDir = getTempDirectory();
		// Deletes nothing when the directory was never created or keeping it was requested.
		if (tmpDir != null && tmpDir.exists() && !_keepTempDir)
		{
			_logger.debug("removing tempdir {}", tmpDir.getAbsolutePath());
			FileUtil.delete(tmpDir);
			// The app builder's loader keeps its own temp directory, which is removed along with
			// this one.
			AppBuilder builder = getContext().getAppBuilder();
			if (builder != null)
			{
				FileUtil.delete(builder.getLoader().getTempDirectory());
			}
		}
	}

	/**
	 * The temp folder, created if it does not exist yet.
	 */
	public File getTempDir()
	{ return initTempDir(); }

	File initTempDir()
	{
		File tmpDir = getTempDirectory();
		// Called by getTempDir, so callers always get a directory that exists.
		PathUtil.ensurePathExists(tmpDir, true);
		return tmpDir;
	}

	File getTempDirectory()
	{
		if (_tempDir == null)
		{
			// The default is a relative File, so it resolves against the process working
			// directory.
			setTempDirectory("sencha-compile-temp-dir");
		}
		return _tempDir;
	}

	void setTempDirectory(File dir)
	{ _tempDir = dir; }
	
	public void registerWatchPath(String path, CompilerContext.WatchFileType type)
	{
		getContext().registerFile(path, type);
	}	
	
	public void registerSassPath(String path)
	{
		registerWatchPath(path, CompilerContext.WatchFileType.SASS);
	}
	
	public void registerJsPath(String path)
	{
		registerWatchPath(path, CompilerContext.WatchFileType.JS);
	}
	
	public void registerRubyPath(String path)
	{
		registerWatchPath(path, CompilerContext.WatchFileType.RUBY);
	}
	
	public void registerResourcePath(String path)
	{
		registerWatchPath(path, CompilerContext.WatchFileType.RESOURCE);
	}

	private void setPreprocessorOptionsOnContext(String opts, CompilerContext ctx)
	{
		// Null or empty option strings leave the context's preprocessor options unchanged.
		if (!StringUtil.isNullOrEmpty(opts))
		{
			_logger.debug("setting js preprocessor options : {}", opts);
			ctx.setPreprocessorOptions(StringUtil.getOptionsFromString(opts));
		}
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

	private final CompilerContext _context = new CompilerContext();

	/**
	 * Keyed by the name passed to addNamedPage; a second page under the same name replaces the
	 * first.
	 */
	private final Map<String, CompiledPage> _namedPages = new HashMap();

	/**
	 * Guards initContext so the environment scope is attached only once.
	 */
	private boolean _initialized;

	private File _tempDir;

	private boolean _keepTempDir;

	public static interface MultiTpl
	{
		String getSeperator();

		void setSeperator(String seperator);
	}

	public static interface TextFormatting
	{
		boolean isText();

		void setText(boolean text);
	}
}
