/*
 * Watches the sources of an existing compile and re-runs Ant targets whenever the watcher triggers
 * a rebuild. The compiler comes from a project reference holding a CompileTask token, which is
 * switched into watch mode for the run. Without a watcher reference the watcher runs on the
 * calling thread. With one, it is started and standard input is read until ctrl+D or end of
 * stream, and a finally block then stops it. After each rebuild the compiler context is
 * re-registered on a separate thread.
 */
package com.sencha.ant;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.watch.CompileWatcher;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.types.FileSet;
import org.slf4j.Logger;

public class WatchTask extends BaseAntTask
{
	public static final Logger _logger = SenchaLogManager.getLogger();

	public void setCompilerRef(String compilerRef)
	{
		_compilerRef = compilerRef;
	}

	public void setWatcherRef(String watcherRef)
	{
		_watcherRef = watcherRef;
	}

	public void add(FileSet files)
	{
		_fileSets.add(files);
	}

	public void setTargets(String value)
	{
		_targets = value;
	}

	@Override
	protected void doExecute()
	{
		final Project proj = getProject();
		final CompileWatcher watcher = new CompileWatcher();
		// Precondition: compilerRef must name a CompileTask token already stored in the project.
		final CompileTask.CompileToken token = (CompileTask.CompileToken) proj.getReference(_compilerRef);
		token.setWatchMode(true);
		final CompileCommands compiler = token.getCompiler();

		// The rebuild action and the compiler context are both set before the watcher runs or
		// starts.
		watcher.setRebuildAction(getBuildAction(watcher, compiler));
		watcher.registerContext(compiler.getContext());

		_logger.info("waiting for changes...");

		if (StringUtil.isNullOrEmpty(_watcherRef))
		{
			watcher.run();
		}
		else
		{
			try
			{
				watcher.start();

				String startInfo =
					StringUtil.join(new String[]
					{
							"",
							"Beginning watch process, press ctrl+D to exit.",
							""
					},
						StringUtil.NewLine);

				_logger.info(startInfo);

				int key = 0;
				// ctrl+D arrives as 4 in raw input or as end of stream
				while ((key = System.in.read()) != 4 && key != -1)
				{
				}
				if (key != -1)
				{
					System.in.read(); // hack to capture errant carriage return
				}
			}
			catch (Exception exp)
			{
				throw BasicException.raise(exp);
			}
			finally
			{
				// Runs even when reading input throws, so the started watcher is stopped before
				// the task ends.
				watcher.stop();
			}
		}

		token.setWatchMode(false);
	}

	private Runnable getBuildAction(final CompileWatcher watcher, final CompileCommands compiler)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				_logger.debug("running watch task targets : {}", _targets);
				// Targets come as a comma-separated list and run in order, so "build,refresh" runs
				// build, then refresh.
				for (String targetName : StringUtil.split(_targets, ","))
				{
					runTarget(targetName);
				}

				// re-register context on a separate thread
				ThreadUtil.spawn(new Runnable()
				{
					@Override
					public void run()
					{
						watcher.registerContext(compiler.getContext());
						watcher.updateRegistration();
					}
				});

				Date date = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa");
				_logger.info("Re-build complete : {}", df.format(date));
				_logger.info("waiting for changes...");
			}
		};
		return runnable;
	}

	private void runTarget(String targetName)
	{
		Project proj = getProject();
		_logger.debug("running watch task target : {}", targetName);
		// An unknown name is logged and skipped, and the remaining targets still run.
		if (proj.getTargets().containsKey(targetName))
		{
			CallTarget call = (CallTarget) proj.createTask("antcall");
			// Inheriting properties and references gives the called target the same project state,
			// including the compiler reference.
			call.setInheritAll(true);
			call.setInheritRefs(true);
			call.setTarget(targetName);
			call.execute();
		}
		else
		{
			_logger.warn("target {} not found", targetName);
		}
	}

	private String _compilerRef;
	private List<FileSet> _fileSets = new ArrayList<FileSet>();
	private String _watcherRef;
	private String _targets;
}
