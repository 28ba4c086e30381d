/*
 * Formats JavaScript source by running js_beautify inside one JavaScript host, which the
 * constructor prepares by loading beautify.js from the js directory under the base directory. Each
 * beautify call puts its inputs into the host as global variables and evaluates a call to
 * js_beautify. It then reads the result back as a String and sets those globals to null, so no
 * text is kept between calls. Both methods use the same global names in the shared host, so calls
 * on one instance must not run at the same time.
 */
package com.sencha.tools.compiler.beautifier;

import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;

import java.io.File;

public class JsBeautifier{
	
	
	
	/**
	 * Each field is copied by name into the options object that the options-taking beautify passes
	 * to js_beautify.
	 */
	public static class Options{
		
		public int indent_size = 4;
		public String indent_char = " ";
		public boolean preserve_newlines = true;
		/**
		 * Integer.MAX_VALUE leaves no practical limit on consecutive kept newlines.
		 */
		public int max_preserve_newlines = Integer.MAX_VALUE;
		public boolean jslint_happy = false;
		public String brace_style = "collapse";
		public boolean space_before_conditional = true;
		public boolean unescape_strings = false;
		public boolean break_chained_methods = false;
	}//options
	
	
	
	private JavaScriptHost _host = new JavaScriptHost();
	
	public JsBeautifier(){
		 File jsdir = new File(Locator.getBaseDir(),"js");
		// beautify.js (npm js-beautify) publishes js_beautify on "global" when it finds no window
		// or module system, so the top-level scope is made known by that name first.
		_host.eval(null, "var global = this;");
		_host.load( jsdir,"beautify.js");
	}//ctor
	
	
	public String beautify(String source, Options opts) {
		_host.set("$opts", opts);
		_host.set("$source", source);
		// indent_char and brace_style go through String() so js_beautify receives primitive script
		// strings.
		_host.eval(null, "var $beautified = js_beautify($source, {"
				+ "indent_size: $opts.indent_size, indent_char: String($opts.indent_char), "
				+ "preserve_newlines: $opts.preserve_newlines, max_preserve_newlines: $opts.max_preserve_newlines, "
				+ "jslint_happy: $opts.jslint_happy, brace_style: String($opts.brace_style), "
				+ "space_before_conditional: $opts.space_before_conditional, unescape_strings: $opts.unescape_strings, "
				+ "break_chained_methods: $opts.break_chained_methods});");
		
		// The inputs are cleared as soon as the script has run, so the host keeps no reference to
		// the caller's source or options.
		_host.set("$opts", null);
		_host.set("$source", null);
		
		String beautified = _host.get("$beautified", String.class);	
		_host.set("$beautified", null);	
		
			return beautified;
	}//beautify
	
	
	
	/**
	 * No options object is passed here, so js_beautify uses its own defaults.
	 */
	public String beautify(String source) {
		_host.set("$source", source);
		_host.eval(null, "var $beautified = js_beautify($source);");		
		_host.set("$source", null);		
		String beautified = _host.get("$beautified", String.class);		
		_host.set("$beautified", null);		
			return beautified;
	}//beautify
	

}//class
