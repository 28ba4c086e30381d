/*
 * build only forwards the context to the subclass's doBuild and returns the context that doBuild
 * returns; filterEmpty is a public flag that starts false.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;

import org.slf4j.Logger;

abstract public class BaseBuilder implements BuildProcessor{

	abstract public CompilerContext doBuild(CompilerContext context);
	
	private static final Logger _logger = SenchaLogManager.getLogger();
	public boolean filterEmpty = false;
	@Override
	public CompilerContext build(CompilerContext context) {
		return this.doBuild(context);
	}//build
	
}//class
