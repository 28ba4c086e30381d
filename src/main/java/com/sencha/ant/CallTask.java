/*
 * Ant call task that takes a comma-separated target list plus if and unless property checks. It
 * either hands the targets to Ant's normal antcall or, in direct mode, runs each target inside the
 * current project. Inheritance of properties and references is on by default.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;

import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.slf4j.Logger;

public class CallTask extends CallTarget
{
   /**
    * Calls the superclass setters directly, so both the tracked flags and the parent's own
    * settings start out true.
    */
   public CallTask()
   {
      super.setInheritAll(true);
      super.setInheritRefs(true);
   }

   public void setIf(String condition) {
      _ifCondition = condition;
   }

   public void setUnless(String condition) {
      _unlessCondition = condition;
   }
   
   @Override
   public void setInheritRefs(boolean enable) {
      _inheritRefs = enable;
      super.setInheritRefs(_inheritRefs);
   }
   
   @Override
   public void setInheritAll(boolean enable) {
      _inheritAll = enable;
      super.setInheritAll(_inheritAll);
   }

   /**
    * Splits on commas and trims, so "a, b" becomes a and b and is registered as two nested target
    * elements. A single name uses the plain target, and an empty result registers nothing.
    */
   @Override
   public void setTarget(String target)
   {
      _targets = target;

      List<String> targets = getTargetList();
      switch (targets.size()) {
        case 0:
           break;
        case 1:
          super.setTarget(targets.get(0));
          break;
        default:
          for (String t : targets) {
             Ant.TargetElement te = new Ant.TargetElement();
             te.setName(t);
             super.addConfiguredTarget(te);
          }
          break;
      } 
   }

   public void setDirectCall(boolean direct) {
      _direct = direct;
   }

   private List<String> getTargetList() {
      return CollectionUtil.wrap(StringUtil.split(_targets, ","))
         .transform(new CollectionUtil.Func<String, String>()
         {
            public String map(String i)
            {
               return i.trim();
            }
         });
   }

   /**
    * The if check runs only when the named property is true in StringUtil's sense, and the unless
    * check skips when it is true. An empty condition name turns its check off.
    */
   @Override
   public void execute()
   {
      Project proj = getProject();

      if (!StringUtil.isNullOrEmpty(_ifCondition)) {
         String val = proj.getProperty(_ifCondition);
         if (!StringUtil.isTrue(val)) {
            return;
         }
      }
      
      if (!StringUtil.isNullOrEmpty(_unlessCondition)) {
         String val = proj.getProperty(_unlessCondition);
         if (StringUtil.isTrue(val)) {
            return;
         }
      }

      // Direct mode bypasses the separate project that antcall creates, so the targets see and
      // change this project's properties. Names that are not defined only log a warning.
      if (_direct) {
         CollectionUtil.wrap(getTargetList())
            .apply(new CollectionUtil.Action<String>()
            {
               public void process(String input) {
                  fireTarget(input);
               }
            });
      } else {
         // Ensure these values are actually used for execution
         super.setInheritAll(_inheritAll);
         super.setInheritRefs(_inheritRefs);
         super.execute();
      }
   }

   private Target getTarget(String name)
   {
      Project proj = getProject();
      if (!proj.getTargets().containsKey(name)) {
         _logger.warn("target {} not found in project", name);
         return null;
      } else {
         return proj.getTargets().get(name);
      }
   }
   
   private void fireTarget(String targetName)
   {
      Target tgt = getTarget(targetName);
      if (tgt != null) {
         tgt.execute();
      }
   }

   private static final Logger _logger = SenchaLogManager.getLogger();
   
   private String _targets;
   private boolean _direct;
   private boolean _inheritRefs = true;
   private boolean _inheritAll = true;
   private String _ifCondition;
   private String _unlessCondition;
}
