/*
 * Lists the normalized paths of the context's enabled source files. By default they are written as
 * one JSON array inside bootstrap.loadScripts; in text mode each path gets its own line. Both
 * outputs come from getNames, which maps each SourceFile through normalizePath in the order the
 * context returns them.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;

public class FileNamesMetaDataGenerator extends MetaDataGenerator implements CompileCommands.TextFormatting{
	
	public FileNamesMetaDataGenerator(){
		this.setTpl("bootstrap.loadScripts({0});");
	}
	
	
	
	private boolean _isText	= false;
	@Override
	public boolean isText(){return _isText;}
	@Override
	public void setText(boolean value){_isText = value;}
	
	
	@Override
	public void doConcat(CompilerContext context, final Writer writer){
		
		if(this.isText()){		
			this.getNames(context).apply(new CollectionUtil.Action<String>(){
				@Override
				public void process(String input) {
					try {
						// The whole template is applied to each single path, so a path p yields
						// the line bootstrap.loadScripts(p); with no quotes added.
						writer.append(MessageFormat.format(getTpl(), input)).append(StringUtil.NewLine);
					} catch (Exception ex) {
						 // A write failure stops the listing and is rethrown wrapped in ExBuild.
						 throw new ExBuild(ex).raise();
					}
				}
			});
		}else{
			super.doConcat(context,writer);
		}
		
	}
	
	
	
	private CollectionUtil.MonadicList<String> getNames(CompilerContext context){
		return CollectionUtil.wrap(context.getEnabledSourceFiles())
		.transform(new CollectionUtil.Func<SourceFile, String>(){
			@Override
			public String map(SourceFile i) {
				return normalizePath(i);
			}			
		});		
	}


	@Override
	protected Object getData(CompilerContext context) {
		// The mapped list is handed to the JSON serializer as it is.
		return this.getNames(context);
	}
	

	

}
