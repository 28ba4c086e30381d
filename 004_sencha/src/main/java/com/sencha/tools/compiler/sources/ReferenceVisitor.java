/*
 * Walks the JavaScript syntax tree of the current source file and records a dependency wherever
 * code refers to a known class. A reference can come from Ext.create, Ext.widget, a new
 * expression, a bare or dotted name, or an xtype or xclass property in an object literal. Two
 * flags carried across the walk decide how a hit is stored: inside a class body passed to a define
 * call, function bodies are walked with _isActive false, so their references go to the file's
 * 'uses' list instead of its 'requires' list. ensureCurrentFileHasRequirement is the single point
 * where a reference becomes a dependency. processObjectAutoDependencies lets class metadata infer
 * further dependencies from a config object.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.BaseDefineVisitor;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.MetaClassDefinition.InstanceConfig;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class ReferenceVisitor extends BaseDefineVisitor
{
	private static final Logger _logger = SenchaLogManager.getLogger();

	// when inside function definition children, we set this false
	private boolean _isActive = true;

	// when inside definition, we set this true
	private boolean _isClassDef = false;

	/**
	 * Saves and restores _isClassDef so that a define body nested inside another leaves the outer
	 * state intact afterwards. The class body is first treated as a config for the class itself,
	 * so inferred dependencies are resolved. Each property value is then scanned for xtypes and
	 * walked.
	 */
	@Override
	protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, SourceFileCache cache)
	{
		boolean classDefWas = _isClassDef;
		
		_isClassDef = true;
		
		processObjectAutoDependencies(obj, AstUtil.resolveName(className), cache);
		
		for (ObjectProperty prop : obj.getElements())
		{
			AstNode right = prop.getRight();
			if (right instanceof ObjectLiteral)
			{
				processObjectForXtypes((ObjectLiteral) right, cache);
			}
			else if (right instanceof ArrayLiteral)
			{
				processObjectForXtypes((ArrayLiteral) right, cache);
			}
			// A value may be scanned by processObjectForXtypes and then visited again here; a
			// reference found twice is added only once, because the second check finds it already
			// in the file's lists.
			right.visit(this);
		}
		
		_isClassDef = classDefWas;
		
		return false;
	}
	
	/**
	 * Ext.create takes either a class name or a config object as its first argument, and any
	 * object second argument is scanned for xtypes. Ext.widget takes an xtype that is turned into
	 * a widget alias. Calls to Ext.define go to the base visitor, and any other call returns true
	 * so its children are visited normally.
	 */
	@Override
	public boolean visit(FunctionCall node, SourceFileCache cache)
	{
		String name = AstUtil.resolveName(node.getTarget());
		List<AstNode> args = node.getArguments();
		
		if ("Ext.create".equals(name))
		{
			AstNode arg1 = args.get(0);
			if (arg1 instanceof StringLiteral)
			{
				_logger.debug("Detected Ext.create call");
				ensureCurrentFileHasRequirement(AstUtil.resolveName(arg1),cache, arg1);
				if (args.size() > 1)
				{
					AstNode arg2 = args.get(1);
					if (arg2 instanceof ObjectLiteral)
					{
						processObjectForXtypes((ObjectLiteral) arg2, cache);
					}
				}
			}
			else if (arg1 instanceof ObjectLiteral)
			{
				processObjectForXtypes((ObjectLiteral) arg1, cache);
			}
			else
			{
				// Any other first argument, such as a dotted name, is resolved to a name string
				// and checked in the same way as a string literal.
				_logger.debug("Detected Ext.create call");
				ensureCurrentFileHasRequirement(AstUtil.resolveName(arg1),cache, arg1);
			}
			return false;
		}
		
		if ("Ext.widget".equals(name))
		{
			AstNode arg1 = args.get(0);
			if (arg1 instanceof StringLiteral)
			{
				// For example, Ext.widget('panel') requires the alias "widget.panel".
				String xtype  = ((StringLiteral) arg1).getValue();
				ensureCurrentFileHasXtypeRequirement(xtype, cache, arg1);

				if (args.size() > 1)
				{
					AstNode arg2 = args.get(1);
					if (arg2 instanceof ObjectLiteral)
					{
						processObjectForXtypes((ObjectLiteral) arg2, cache);
					}
				}
			}
			else if (arg1 instanceof ObjectLiteral)
			{
				processObjectForXtypes((ObjectLiteral) arg1, cache);
			}
			return false;
		}
		
		if ("Ext.define".equals(name))
		{
			return super.visit(node, cache);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns true, so the literal's children are still visited after the xtype scan.
	 */
	@Override
	public boolean visit(ObjectLiteral literal, SourceFileCache cache)
	{
		processObjectForXtypes(literal, cache);
		return true;
	}

	/**
	 * The constructor expression is resolved through the cache first. Only a known class is
	 * recorded and has its arguments scanned; for an unknown target it returns false without
	 * looking at the arguments.
	 */
	@Override
	public boolean visit(NewExpression newexp, SourceFileCache cache)
	{
		AstNode target = newexp.getTarget();
		String name = AstUtil.resolveName(target);
		
		name = cache.resolveClassName(name);
		
		if (cache.getDefinitionMap().containsKey(name))
		{
			ensureCurrentFileHasRequirement(name,cache, newexp);
			List<AstNode> args = newexp.getArguments();
			
			for (AstNode arg : args)
			{
				if (arg instanceof ObjectLiteral)
				{
					processObjectForXtypes((ObjectLiteral) arg, cache);
				}
				else if (arg instanceof ArrayLiteral)
				{
					processObjectForXtypes((ArrayLiteral) arg, cache);
					}
				else
				{
					visitNode(arg, cache);
				}
			}
		}
		return false;
	}	

	@Override
	public boolean visit(PropertyGet prop, SourceFileCache cache)
	{
		String name = AstUtil.resolveName(prop);
		return checkNameReference(name, cache, prop);
	}

	@Override
	public boolean visit(Name prop, SourceFileCache cache)
	{
		String name = AstUtil.resolveName(prop);
		return checkNameReference(name, cache, prop);
	}
	
	/**
	 * Inside a class body, the first function reached is walked here with _isActive cleared. Any
	 * nested function then takes the else branch because _isActive is false, so every reference in
	 * that body is stored as 'uses'. Outside class bodies, functions go to the base visitor.
	 */
	@Override
	public boolean visit(FunctionNode func, SourceFileCache cache)
	{
		boolean res;
		
		if (_isClassDef && _isActive)
		{
			boolean activeWas = _isActive;
			_isActive = false;
			func.visit(this);
			res = false;
			_isActive = activeWas;
		}
		else
		{
			res = super.visit(func, cache);
		}
		
		return res;
	}
	
	/**
	 * Returns false once a known class name has been recorded; otherwise it returns true. Empty or
	 * null names never match.
	 */
	private boolean checkNameReference(String name, SourceFileCache cache, AstNode node)
	{ 	
		if (!StringUtil.isNullOrEmpty(name) && cache.getDefinitionMap().containsKey(name))
		{
			ensureCurrentFileHasRequirement(name,cache, node);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Object elements get the xtype scan, and every other element is visited generally.
	 */
	private void processObjectForXtypes(ArrayLiteral array, SourceFileCache cache)
	{
		for (AstNode elem : array.getElements())
		{
			if (elem instanceof ObjectLiteral)
			{
				processObjectForXtypes((ObjectLiteral) elem, cache);
			}
			else
			{
				visitNode(elem, cache);
			}
		}
	}
	
	private void processObjectForXtypes(ObjectLiteral literal, SourceFileCache cache)
	{
		SourceFile file = cache.getContext().getCurrentFile();
		
		for (ObjectProperty prop : literal.getElements())
		{
			AstNode left = prop.getLeft();
			AstNode right = prop.getRight();
			String name = AstUtil.resolveName(left);
			
			// A file whose name contains "Ext-more.js" skips its defaultSetupConfig property
			// entirely when framework.name is "touch".
			if (file.getFile().getName().contains("Ext-more.js"))
			{
				Configuration config = CompilerContext.CurrentConfig;
				String frameworkName = config.has("framework.name") ? config.get("framework.name").toString() : null;
				if ("touch".equals(frameworkName))
				{
					if (!StringUtil.isNullOrEmpty(name) && name.equals("defaultSetupConfig"))
					{
						continue;
					}					
				}	
			}
			
			if ("xtype".equals(name))
			{ 
				if (right instanceof StringLiteral)
				{
					String xtype = ((StringLiteral) right).getValue();
					ensureCurrentFileHasXtypeRequirement(xtype, cache, left);
					
					// For example, {xtype: 'grid', ...} infers dependencies for "widget.grid" from
					// the same literal.
					processObjectAutoDependencies(literal, "widget." + xtype, cache);
				}
				else
				{
					_logger.debug("found property named 'xtype' at {} : {} : {}, but value was not a string literal",
						file.getFile().getAbsolutePath(), right.getLineno(), right.getPosition());
				}
			}
			else if ("xclass".equals(name))
			{ 
				if (right instanceof StringLiteral)
				{
					String xclass = ((StringLiteral) right).getValue();
					ensureCurrentFileHasRequirement(xclass, cache, left);
					
					processObjectAutoDependencies(literal, xclass , cache);
				}
				else
				{
					_logger.debug("found property named 'xclass' at {} : {} : {}, but value was not a string literal",
						file.getFile().getAbsolutePath(), right.getLineno(), right.getPosition());
				}
			}
			else
			{
				if (right instanceof ObjectLiteral)
				{
					processObjectForXtypes((ObjectLiteral) right, cache);
				}
				else if (right instanceof ArrayLiteral)
				{
					processObjectForXtypes((ArrayLiteral) right, cache);
				}
				else
				{
					// Values that are neither objects nor arrays are still visited, so a name or
					// Ext.create call inside them is found.
					visitNode(right, cache);
				}
			}
		}
	}
	
	/**
	 * Both "panel" and "widget.panel" become "widget.panel".
	 */
	private void ensureCurrentFileHasXtypeRequirement(String xtype, SourceFileCache cache, AstNode node)
	{
		String alias = xtype.startsWith("widget.") ? xtype : "widget." + xtype;
		ensureCurrentFileHasRequirement(alias, cache, node);		
	}
	
	/**
	 * Adds className to the current file's 'requires' list, or to its 'uses' list when inside a
	 * class function. Nothing is added when the name is unknown, when the class or the current
	 * file is tagged core, or when the class is already covered by the file's requirements, their
	 * base classes or its own definitions.
	 */
	private void ensureCurrentFileHasRequirement(String refname, SourceFileCache cache, AstNode node)
	{
		String className = cache.resolveClassName(refname);

		// Unknown names only log DynamicReferenceNotFound.
		if (!cache.getDefinitionMap().containsKey(className))
		{
			CompilerMessage.DynamicReferenceNotFound.log(node, className);
			return;
		}

		// if match was found in core package, skip
		for (SourceFile sf : cache.getFilesForDefinedName(className))
		{
			if (sf.getTags().containsKey("core"))
			{
				return;
			}
		}

		SourceFile sf = cache.getContext().getCurrentFile();

		// A file tagged core never gets dynamic requirements added.
		if (sf.getTags().containsKey("core"))
		{
			return;
		}

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Detected instantiation reference to {} in file {}", refname, sf.getFile().getAbsolutePath());
		}

		// get all the requires
		Set<String> currRequirements = new HashSet<String>();
		
		currRequirements.addAll(sf.getRequiredDefines());
		// At top level only 'requires' count, so a class already listed in 'uses' is still added
		// as a requirement. Inside functions, a 'uses' entry is enough.
		if (!_isActive)
		{
			currRequirements.addAll(sf.getUsedDefines());
		}
		
		// Classes defined in this file already pull in their requires, uses, mixins and parent
		// class.
		for (MetaClassDefinition def : sf.getClasses())
		{
			currRequirements.addAll(def.getRequires());
			currRequirements.addAll(def.getUses());
			currRequirements.addAll(def.getMixins());
			if (!StringUtil.isNullOrEmpty(def.extendName))
			{
				currRequirements.add(def.extendName);
			}
		}
		
		// add base classes from each requirement
		Set<String> bases = new HashSet<String>();
		String rname, extend;

		for (String name : currRequirements)
		{
			rname = cache.resolveClassName(name);
			MetaClassDefinition def = cache.getClassForName(rname);
			
			// Follows each requirement's extend chain. For example, if the file requires A, and A
			// extends B, which extends C, then B and C are added, so a reference to C needs no new
			// entry. The walk stops at an empty extendName or a class the cache does not know.
			while (def != null)
			{
				extend = def.extendName;
				if (!StringUtil.isNullOrEmpty(extend))
				{
					def = cache.getClassForName(extend);
					if (def != null)
					{
						bases.add(extend);
					}
				}
				else
				{
					def = null;
				}
			}
		}

		currRequirements.addAll(bases);

		if (!currRequirements.contains(className))
		{
			// A class defined by this very file is never added as its own dependency.
			if (!cache.getDefinitionMap().get(className).contains(sf))
			{
				CompilerMessage.DynamicReferenceNotRequired.log(node, className);

				// Active (outside class functions) means a load-time 'requires'; inactive means
				// 'uses'.
				if (_isActive)
				{
					if (_logger.isDebugEnabled())
					{	
						_logger.debug("Adding dynamic requirement on {} to {} as a 'requires'", className,
								sf.getFile().getName());
					}

					sf.getRequiredDefines().add(className);
				}
				else
				{
					if (_logger.isDebugEnabled())
					{	
						_logger.debug("Adding dynamic requirement on {} to {} as a 'uses'", className,
								sf.getFile().getName());
					}

					sf.getUsedDefines().add(className);
				}
			}
			else if (_logger.isTraceEnabled())
			{
				_logger.trace("Class {} is defined  by file {}", className, sf.getFile().getName());
			}
		}
		else if (_logger.isTraceEnabled())
		{
			_logger.trace("Class {} was already requried by file {}", className, sf.getFile().getName());
		}
	}
	
	/**
	 * Does nothing when clsName is not a known class. Builds an InstanceConfig from the literal
	 * layered over the class's default config and lets the class definition resolve implicit
	 * dependencies into the current file.
	 */
	private void processObjectAutoDependencies(ObjectLiteral obj, String clsName, SourceFileCache cache)
	{
		MetaClassDefinition def = cache.getClassForName(clsName);

		if (def != null)
		{
			InstanceConfig config = def.getDefaultInstanceConfig();
			InstanceConfig instConfig = new InstanceConfig(obj, def);
			instConfig.setBaseConfig(config);
			
			// now resolve other inferred dependencies
			def.resolveImplicitDependencies(instConfig, cache.getContext().getCurrentFile(), clsName);
			
			// resolve 'items' dependencies
			Configuration currConfig = CompilerContext.CurrentConfig;
			String frameworkName = currConfig.has("framework.name") ? currConfig.get("framework.name").toString() : null;					
			AstNode items = instConfig.getValue("items");
			AstNode defaultType = instConfig.getValue("defaultType");
			
			String containerClassName = cache.resolveClassName("Ext.Container");
			
			// Only for a container class whose config has both items and defaultType: the
			// defaultType class becomes a requirement, and each object item in an items array has
			// its dependencies inferred as an instance of that default class.
			if (def.isInstanceOf(containerClassName) && items != null && defaultType != null)
			{
				String defaultName = cache.resolveClassName(AstUtil.resolveName(defaultType));
				ensureCurrentFileHasRequirement(defaultName, cache, defaultType);

				MetaClassDefinition defaultDef = cache.getClassForName(defaultName);
				
				if (defaultDef != null && items instanceof ArrayLiteral)
				{
					for (AstNode item : ((ArrayLiteral) items).getElements())
					{
						if (item instanceof ObjectLiteral)
						{
							InstanceConfig itemConfig = new InstanceConfig((ObjectLiteral) item, defaultDef);
							itemConfig.setBaseConfig(defaultDef.getDefaultInstanceConfig());
							defaultDef.resolveImplicitDependencies(itemConfig, cache.getContext().getCurrentFile(), defaultDef.className);
						}
					}
				}
			}
		}
	}
}
