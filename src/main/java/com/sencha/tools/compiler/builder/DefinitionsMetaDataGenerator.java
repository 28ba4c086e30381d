/*
 * Reports, for each class in the current scope's enabled source files, the classes it requires and
 * uses. The output is either JSON through the inherited doConcat or, in text mode, lines built
 * from the define, require and uses templates. Both paths go through the private each walker. For
 * every class it calls beginClass once, then addRequires for each requirement and addUses for each
 * use, and the callbacks depend on that order.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DefinitionsMetaDataGenerator extends MetaDataGenerator implements CompileCommands.TextFormatting{

	public DefinitionsMetaDataGenerator(){
		// Split on "#" by getSubTpl, this yields the define, require and uses templates at indices
		// 0, 1 and 2.
		this.setTpl("//@define {0}#//@require {0}#//@uses {0}");
		this.setSeparator("#");
	}
	
	

	private boolean _isText	= false;
	@Override
	public boolean isText(){return _isText;}
	@Override
	public void setText(boolean value){_isText = value;}
	
	
	
	@Override
	public void doConcat(CompilerContext context, final Writer writer){
		if(this.isText()){
			final String defineTpl = this.getSubTpl(0);
			final String requiresTpl = this.getSubTpl(1);
			final String usesTpl = this.getSubTpl(2);				
			ClassPathScope scope  = context.getCurrentScope();
			this.each(scope,new Each(){
				int count =0;
				@Override
				public void beginClass(String className) throws Exception {
					// A null sub-template (missing or empty part) suppresses that kind of line,
					// and the class is then not counted either.
					if(defineTpl == null)return;
					// Every class block after the first starts with an extra newline. For example,
					// A and B give "//@define A", A's require and uses lines, an empty line, then
					// "//@define B".
					if(count > 0)writer.append(StringUtil.NewLine);				
					count++;
					writer.append(MessageFormat.format(defineTpl, className)).append(
						StringUtil.NewLine
					);
				}
				@Override
				public void addRequires(String className) throws Exception {
					if(requiresTpl == null)return;
					writer.append(MessageFormat.format(requiresTpl, className)).append(StringUtil.NewLine);	
				}
				@Override
				public void addUses(String className) throws Exception {
					if(usesTpl == null)return;
					writer.append(MessageFormat.format(usesTpl, className)).append(StringUtil.NewLine);
				}
			});
		}else{
			super.doConcat(context,writer);
		}
		
	}//doConcat
	
	
	
	
	@Override
	protected Object getData(CompilerContext context) {
		// Builds {className: {requires: [...], uses: [...]}}; because it is a HashMap, class order
		// in the output is not fixed.
		final Map<String, Object> map = new HashMap<String, Object>();	
		ClassPathScope scope  = context.getCurrentScope();		
		this.each(scope,new Each(){
			
			List<String> requires;
			List<String> uses;
			
			@Override
			public void beginClass(final String className)throws Exception {
				// New lists for each class; the add callbacks append to the lists of the most
				// recent beginClass.
				requires = new ArrayList<String>();
				uses = new ArrayList<String>();
				Map<String,Object> subMap = new HashMap<String,Object>();
				// If a class name occurs twice, the later definition replaces the earlier entry.
				map.put(className, subMap);
				subMap.put("requires", requires);
				subMap.put("uses",uses);
			}
			@Override
			public void addRequires(String className)throws Exception {
				requires.add(className);				
			}
			@Override
			public void addUses(String className)throws Exception {				
				uses.add(className);
			}
		});			
			return map;	
	}
	
	
	private interface Each{
		void beginClass(String className)throws Exception;
		public void addRequires(String className) throws Exception;
		public void addUses(String className)throws Exception;		
	}
	/**
	 * An exception from any callback, such as a failed write, ends the walk and is rethrown
	 * wrapped in ExBuild.
	 */
	private void each(ClassPathScope scope, Each each){
		 try
		 {
			for(SourceFile sf : scope.getEnabledSourceFiles())
			{
				for(MetaClassDefinition mcd : sf.getSymbols().getClasses())
				{				
					each.beginClass(mcd.className);
					// Entries are passed on as their toString, whatever type getRequires holds.
					for(ListIterator requiresLitr = mcd.getRequires().listIterator();requiresLitr.hasNext();) {
						each.addRequires(requiresLitr.next().toString());
			        }//itr
					for(ListIterator usesLitr = mcd.getUses().listIterator();usesLitr.hasNext();) {
						each.addUses(usesLitr.next().toString());
			        }//itr
				}//for
			}//scope
		 }		 
		 catch(Exception e){throw new ExBuild(e).raise();}
	}//each
	
}//class
