/*
 * Base for generators that each write one templated line. doConcat asks the subclass for its data
 * through getData, serializes it with JsonUtil and substitutes the JSON for {0} with
 * MessageFormat. getSubTpl lets a subclass keep several templates in one string, split by the
 * separator.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;

public abstract class MetaDataGenerator extends BaseRelativePathGenerator{

	
	private String _tpl	= "{0}";
	public String getTpl() { return _tpl; }
	public void setTpl(String tpl) {this._tpl = tpl;}
	
	private String _seperator;	
	/**
	 * Returns null when no separator is set or the part at index is missing or empty, and returns
	 * the whole template for any index when the separator does not occur. Example: "a#b" with "#"
	 * gives "a", "b", then null for index 2. The separator is used as a regular expression.
	 */
	public String getSubTpl(int index){
		if(StringUtil.isNullOrEmpty(this.getSeperator()))return null;
		
		String[] tpls = this.getTpl().split(this.getSeperator());
		if(tpls.length == 1)return this.getTpl();
		if(index >= tpls.length)return null;
		
		String tpl = tpls[index];
		if(StringUtil.isNullOrEmpty(tpl))return null;
		
		return tpl;
	}
	public String getSeperator() {return _seperator;}
	public void setSeparator(String separator) {this._seperator = separator;}
	

	
	
	@Override
	public void doConcat(CompilerContext context, Writer writer){		
		try {
			// MessageFormat treats single quotes in the template as quoting, and any failure is
			// rethrown as ExBuild.
			writer.append(MessageFormat.format(this.getTpl(), JsonUtil.toJson(this.getData(context), true))).append(
				StringUtil.NewLine
			);
		} catch (Exception e) {throw new ExBuild(e).raise(); }
	}
	
	abstract protected Object getData(CompilerContext context);
	
}//class
