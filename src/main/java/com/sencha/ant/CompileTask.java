/*
 * Ant task that sends its nested text to a Sencha compiler shared between tasks through a project
 * reference. The first task for a reference id creates a CompileToken, together with a build
 * listener that destroys the compiler when the build finishes. Later tasks find that token and
 * reuse it. Init-only tasks queue their text, which the token dispatches once before the first
 * regular command.
 */
package com.sencha.ant;

import com.sencha.command.Sencha;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.slf4j.Logger;

public class CompileTask extends BaseAntTask
{
   public void setRefId(String refid) {
      _refid = refid;
   }
   
   public void setInitOnly(boolean initOnly) {
      _initOnly = initOnly;
   }

   /**
    * An init-only task does nothing once its reference id holds any object.
    */
   @Override
   public void execute() {
      if (!_initOnly || getProject().getReference(_refid) == null) {
         super.execute();
      }
   }

   public void addText(String text)
   {
      if (!StringUtil.isNullOrEmpty(text)) {
         _text.append(text);
      }
   }

   /**
    * Properties are expanded at read time, so values set after the text was added still apply.
    */
   public String getText()
   {
      return getProject().replaceProperties(_text.toString());
   }

   public void setDir(String dir)
   {
      _dir = dir;
   }
   
   public void setInheritAll(boolean enable) {
      _inheritAll = enable;
   }
   
   protected void doExecute() {
      final Project proj = getProject();
      Object ref = proj.getReference(_refid);

      final CompileToken token;
      
      // Anything that is not a token, such as the 0 left behind by cleanup, is replaced with a
      // fresh token.
      if (ref == null || !(ref instanceof CompileToken)) {
         token = new CompileToken();
         final CompileToken newToken = token;
         proj.addReference(_refid, token);
         
         // Make sure task doesn't hold up compiler on build. If not watch mode,
         // close down compiler and remove from project.
         proj.addBuildListener(new SubBuildListener()
         {
            // Only buildFinished passes true; finishing a sub-build leaves the compiler alive.
            private void cleanup(boolean done) {
               if (done) {
                  _logger.debug("Triggering build cleanup");
                  newToken.destroy();
                  proj.addReference(_refid, 0);
                  _logger.debug("Build cleanup complete");
               }
            }

            @Override
            public void buildStarted(BuildEvent be) {}

            @Override
            public void buildFinished(BuildEvent be) {
               cleanup(true);
            }

            @Override
            public void targetStarted(BuildEvent be) {}

            @Override
            public void targetFinished(BuildEvent be) {}

            @Override
            public void taskStarted(BuildEvent be) {}

            @Override
            public void taskFinished(BuildEvent be) {}

            @Override
            public void messageLogged(BuildEvent be) {}

            @Override
            public void subBuildStarted(BuildEvent be) {}

            @Override
            public void subBuildFinished(BuildEvent be) {
               cleanup(false);
            }
         });
      } else {
         token = (CompileToken) proj.getReference(_refid);
      }

      if (_initOnly) {
         token.dispatchInit(this.getText());
      } else {
         token.dispatchCommand(this.getText());
      }
   }
   
   /**
    * Non-static, so the compiler is built from the dir and inheritAll of the task that created the
    * token, not from those of later tasks sharing it.
    */
   public class CompileToken {
      public CompileCommands getCompiler() {
         if (_compiler == null) {
            _sencha = getSencha(_dir, _inheritAll);
            _compiler = _sencha.createCompile();
            _compiler.attach(_sencha, "compile");
         }
         return _compiler;
      }

      /**
       * Init commands sit in a HashSet, so duplicates collapse and dispatch order is not the order
       * in which they were added. Commands queued after initialize has run are never dispatched.
       */
      public void dispatchInit(String command) {
         _initCommands.add(command);
      }

      public void initialize() {
         if (!_initialized) {
            CompileCommands commands = getCompiler();
            for (String initCmd : _initCommands) {
               commands.dispatch(formatSenchaCmdArgs(initCmd));
            }
            _initialized = true;
         }
      }

      public void dispatchCommand(String command) {
         initialize();
         getCompiler().dispatch(formatSenchaCmdArgs(command));
      }

      /**
       * Joins the arguments with line breaks and adds a trailing one, so ("a", "b") becomes a,
       * break, b, break before it goes through dispatchCommand.
       */
      public void dispatchArgs(String... args) {
         dispatchCommand(StringUtil.join(args, StringUtil.NewLine) + StringUtil.NewLine);
      }

      /**
       * In watch mode the compiler is kept. Otherwise getCompiler may create a compiler only to
       * delete its temp directory and destroy it.
       */
      public void destroy() {
         if (!_watchMode) {
            CompileCommands compiler = getCompiler();
            compiler.deleteTempDir();
            compiler.destroy();
         }
      }
      
      public void setWatchMode(boolean enable) {
         _watchMode = enable;
      }

      public boolean getWatchMode() {
         return _watchMode;
      }

      private Sencha _sencha;
      private Set<String> _initCommands = new HashSet<String>();
      private CompileCommands _compiler;
      private boolean _initialized;
      private boolean _watchMode;
   }

   private static final Logger _logger = SenchaLogManager.getLogger();

   private String _refid;
   private boolean _initOnly;
   private StringBuilder _text = new StringBuilder();
   private String _dir;
   private boolean _inheritAll = true;
}
