package com.sencha.tools.compiler.ast;

import com.sencha.logging.SenchaLogManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

/**
 * Static helpers over the Rhino AST: name resolution, object literal access and parsing.
 */
public class AstUtil {
	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Returns the name a node stands for: an identifier, a dotted path ("Ext.app.Application") or
	 * the value of a string literal. Any other node, or null, gives null.
	 */
	public static String resolveName(AstNode node) {
		if (node instanceof Name) {
			return ((Name) node).getIdentifier();
		}
		if (node instanceof StringLiteral) {
			return ((StringLiteral) node).getValue();
		}
		if (node instanceof PropertyGet) {
			PropertyGet prop = (PropertyGet) node;
			String target = resolveName(prop.getTarget());
			String name = resolveName(prop.getProperty());
			// "a().b" or "this.b" have no resolvable target, so the whole path is unresolved.
			if (target == null || name == null) {
				return null;
			}
			return target + "." + name;
		}
		return null;
	}

	/**
	 * Maps each property key of an object literal to its value node, in source order. Keys are
	 * identifiers, string literals or numbers.
	 */
	public static Map<String, AstNode> getObjectProperties(ObjectLiteral obj) {
		Map<String, AstNode> props = new LinkedHashMap<String, AstNode>();
		if (obj == null) {
			return props;
		}
		for (ObjectProperty prop : obj.getElements()) {
			AstNode left = prop.getLeft();
			String key = resolveName(left);
			if (key == null && left instanceof NumberLiteral) {
				key = ((NumberLiteral) left).getValue();
			}
			if (key != null) {
				props.put(key, prop.getRight());
			}
		}
		return props;
	}

	/**
	 * Parser settings for compiler sources: comments are recorded (they carry the //@ directives),
	 * errors are recovered from so all are reported, and trailing commas warn.
	 */
	public static CompilerEnvirons getDefaultEnvirons() {
		CompilerEnvirons env = new CompilerEnvirons();
		env.setRecordingComments(true);
		env.setRecoverFromErrors(true);
		env.setWarnTrailingComma(true);
		return env;
	}

	public static AstRoot parse(String source, CompilerEnvirons env) {
		return parse(source, null, env);
	}

	/**
	 * Parses the source, reporting problems through the compiler messages. When the source has
	 * syntax errors, each is logged with its file and line and an EvaluatorException is thrown.
	 */
	public static AstRoot parse(String source, String fileName, CompilerEnvirons env) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("parsing {}", fileName);
		}
		Parser parser = new Parser(env, SenchaErrorReporter.RhinoErrorReporter);
		return parser.parse(source, fileName, 1);
	}
}
