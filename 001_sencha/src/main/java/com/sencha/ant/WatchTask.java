/*
 * Ant task that keeps recompiling on file changes. It fetches the compile token stored under
 * compilerRef and switches it to watch mode. It then registers a WatchContext with the shared
 * WatchManager; the context carries the task, token, trigger targets and compiler. It either runs
 * the context on the calling thread or, when watcherRef is set, starts it and blocks on standard
 * input. Both branches unregister the context and clear watch mode in a finally block, so a
 * failure still leaves the token out of watch mode.
 */
package com.sencha.ant;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.watch.WatchContext;
import com.sencha.command.compile.watch.WatchManager;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;
import org.slf4j.Logger;

public class WatchTask extends BaseAntTask

{
    public static final Logger _logger = SenchaLogManager.getLogger();
    
    public void setCompilerRef(String compilerRef)
    {
        _compilerRef = compilerRef;
    }
    private String _compilerRef;

    public void setWatcherRef(String watcherRef)
    {
        _watcherRef = watcherRef;
    }
    private String _watcherRef;

    public void setTargets(String targets) {
        _targets = targets;
    }
    private String _targets;

    private AntScript _script;
    private Ant _antTask;

    @Override
    protected void doExecute()
    {
        Project project = getProject();

        // compilerRef must name a project reference holding a CompileToken, or the cast in
        // getCompileToken fails.
        final CompileTask.CompileToken token = getCompileToken();
        final CompileCommands commands = getCompiler();

        // Set before the context is built. The finally block of either branch sets it back
        // to false.
        token.setWatchMode(true);

        final WatchContext context = new WatchContext()
        {{
            setWatchTask(WatchTask.this);
            setCompileToken(token);
            setTriggerTargets(_targets);
            setCompileCommands(commands);
        }};

        WatchManager manager = WatchManager.getInstance();
        manager.addWatchContext(context);

        // Without a watcher reference the context runs in this thread, and the task returns only
        // when run() does.
        if (StringUtil.isNullOrEmpty(_watcherRef))
        {
            try {
                _logger.info("Waiting for changes...");
                context.run();
            }
            finally {
                token.setWatchMode(false);
                manager.removeWatchContext(context);                
            }
        }
        else
        {
            try
            {
                _logger.info(StringUtil.join(new String[]{"", "Beginning watch process, press ctrl+D to exit.", ""}, StringUtil.NewLine));
                _logger.info("Waiting for changes...");
                context.start();

                // Blocks reading bytes until byte 4 (ASCII end-of-transmission) or -1 at end of
                // stream; any other input is ignored.
                int code = 0;
                // stop on ctrl+D or end of input
                while ((code = System.in.read()) != 4 && code != -1)
                {
                }
                System.in.read(); // drain the open line.
            }
            catch (Exception e)
            {
                // Checked I/O errors from reading standard input are rethrown through
                // BasicException; the finally block still stops and unregisters the context.
                throw BasicException.raise(e);
            }
            finally
            {
                context.stop();
                manager.removeWatchContext(context);

                getCompileToken().setWatchMode(false);
            }
        }
        _logger.debug("Watch Task Complete!!");
    }

    private CompileTask.CompileToken getCompileToken()
    {
        return (CompileTask.CompileToken)getProject().getReference(_compilerRef);
    }

    private CompileCommands getCompiler()
    {
        return getCompileToken().getCompiler();
    }

    public String getWebServerRefId() {
        return _webServerRefId;
    }
    public void setWebServerRefId(String webServerRefId) {
        _webServerRefId = webServerRefId;
    }

    private String _webServerRefId;
}
