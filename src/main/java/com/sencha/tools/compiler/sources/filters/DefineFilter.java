/*
 * Passes a source file when any of the given regular expressions is found in the name of one of
 * its meta-class definitions or explicit defines. Matching uses find(), so a pattern need only
 * match part of a name.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DefineFilter extends Filter<SourceFile> {
	
	private List<Pattern> _patterns;
	
	public DefineFilter(String... patterns) {
		super();
		_patterns = new ArrayList<Pattern>();
		for (String cls : patterns) {
			_patterns.add(Pattern.compile(cls));
		}
	}

	@Override
	public boolean test(SourceFile obj) {
		for (MetaClassDefinition cls : obj.getSymbols().getClasses()) {
			if (testName(cls.className)) {
				return true;
			}
		}
		for (String cls : obj.getSymbols().getExplicitDefines()) {
			if (testName(cls)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean testName(String name) {
		for (Pattern p : _patterns) {
			// Because find() searches for a substring, the pattern Ext.grid also accepts
			// Ext.grid.Panel; anchor a pattern with ^ and $ to match whole names only.
			if (p.matcher(name).find()) {
				return true;
			}
		}
		return false;
	}
	
	@Override 
	public String toString() {
		return StringUtil.formatString("Define(%s)", StringUtil.join(_patterns, ", "));
	}

}
