/*
 * Ant task that builds a compile command line from nested elements. Each create method makes a
 * ParseHelper bound to this task, and the helper's setters pass option name and value pairs to
 * addOption. Classpath and Ignores give ParseHelper a null second argument, while Page and
 * Metadata give a name. dispatchCommand hands the assembled array to a new CompileCommands.
 */
package com.sencha.ant;

import com.sencha.command.compile.CompileCommands;

public class SenchaCompileTask extends BaseDispatchTask
{
    /* Since this class can contain ParseHelpers or other types of supporting objects.
       * They must be instantiated with a reference to the task itself.  They they must
       * also be public so Ant may create them. 
       */
      
      public class Classpath extends ParseHelper
      {
          /**
           * Passes null where Page and Metadata pass a name; the element's value attribute is
           * recorded under the -classpath option.
           */
          protected Classpath(BaseDispatchTask task)
        {
            super(task, null);
        }
          
          public void setValue(String path)
          {
              addOption("-classpath", path);
          }
      }
      
      public class Ignores extends ParseHelper
      {  
          protected Ignores(BaseDispatchTask task)
        {
            super(task, null);
        }
          
          public void setValue(String ignores)
          {
              addOption("-ignores", ignores);
          }
      }
      
      /**
       * The inputPage, outputPage and name attributes become the input-file, output-page and name
       * options, and the helper registers with ParseHelper under the name page.
       */
      public class Page extends ParseHelper 
      {
          
          public void setInputPage(String in)
          {
              addOption("input-file", in);
          }
          
          public void setOutputPage(String out)
          {
              addOption("output-page", out);
          }
          
          public void setName(String name)
          {
              addOption("name", name);
          }
          protected Page(BaseDispatchTask task)
          {
              super(task, "page");
          }   
      }
      
      /**
       * Has no setters of its own; it only registers with ParseHelper under the name metadata.
       */
      public class Metadata extends ParseHelper
      {
          
          protected Metadata(BaseDispatchTask task)
          {
              super(task, "metadata");
          }
      }
      
      /**
       * Ant calls these create methods for nested elements, and each one passes this task to the
       * helper it builds.
       */
      public Classpath createClasspath()
      {
          return new Classpath(this);
      }
      
      public Ignores createIgnores()
      {
          return new Ignores(this);
      }
      
      public Page createPage()
      {
          return new Page(this);
      }
      
      public Metadata createMetadata()
      {
          return new Metadata(this);
      }

    @Override
    protected void dispatchCommand(String[] cmd)
    {
        // A new CompileCommands is created on every dispatch, so no command state carries over
        // between executions.
        CompileCommands compile = new CompileCommands();
        compile.dispatch(cmd);
    }
}
