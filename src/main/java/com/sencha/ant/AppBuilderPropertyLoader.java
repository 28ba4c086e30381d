/*
 * Reads the split mode and page mode from the app builder of a compiler shared through a project
 * reference, and exposes both as Ant properties.
 */
package com.sencha.ant;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppBuilder;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.Project;

public class AppBuilderPropertyLoader extends BaseAntTask
{
   public void setRefId(String id) {
      _compilerRefId = id;
   }

   public void setSplitModePropName(String propName) {
      _splitModePropName = propName;
   }
   
   public void setPageModePropName(String propName) {
      _pageModePropName = propName;
   }
   
   /**
    * The reference must hold a CompileToken such as CompileTask creates; initialize runs any
    * queued init commands first. Without an app builder, both properties stay unset. Split mode
    * becomes "true" or "false", and page mode becomes its lower-cased name.
    */
   @Override
   protected void doExecute() {
      CompileTask.CompileToken compiler = (CompileTask.CompileToken)getProject().getReference(_compilerRefId);
      compiler.initialize();

      CompilerContext context = compiler.getCompiler().getContext();
      AppBuilder builder = context.getAppBuilder();
      
      if (builder != null) {
         String splitProp = StringUtil.formatString("%s", builder.getLoader().isSplitMode());

         Project proj = getProject();
         proj.setProperty(_splitModePropName, splitProp);
         proj.setProperty(_pageModePropName, builder.getLoader().getPageMode().toString().toLowerCase());
      }
   }

   private String _compilerRefId;
   private String _splitModePropName;
   private String _pageModePropName;
}
