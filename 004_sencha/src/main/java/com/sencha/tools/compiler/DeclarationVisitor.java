/*
 * Walks a parsed JavaScript file and records what it declares and depends on into the
 * CompilerContext reached through the SourceFileCache. Calls to Ext.require, Ext.Loader.setPath,
 * Ext.application and Ext.setup add required class names or loader paths. An Ext.application call
 * with a config object also registers a virtual application class through processDefineObject.
 * Line comments carrying @require, @define, @uses, @tag and @tail directives are parsed by the
 * static match helpers and turned into file or class dependencies, defines and tags. When the
 * configured framework is touch, an object literal in Ext-more.js holding defaultSetupConfig is
 * kept as the shared base application config.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.Configuration;
import com.sencha.util.Converter;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class DeclarationVisitor extends BaseDefineVisitor {
    private final static Logger _logger = SenchaLogManager.getLogger();

    @Override
    public boolean visit(ObjectLiteral literal, final SourceFileCache cache) {

        final SourceFile currentFile = cache.getContext().getCurrentFile();
        final String fileName = currentFile.getFile().getName();
        // The test is a substring match on the file name, so any file whose name contains
        // Ext-more.js qualifies.
        if (fileName.contains("Ext-more.js")) {
            final Configuration config = CompilerContext.CurrentConfig;
            // The framework.name setting is read from the static CompilerContext.CurrentConfig. A
            // missing setting gives null, which the constant-first equals test below handles.
            final String frameworkName = config.has("framework.name") ? config.get("framework.name").toString() : null;

            if ("touch".equals(frameworkName)) {
                final Map<String, AstNode> props = AstUtil.getObjectProperties(literal);
                if (props.containsKey("defaultSetupConfig")) {
                    final AstNode defConfig = props.get("defaultSetupConfig");
                    if (defConfig instanceof ObjectLiteral) {
                        _logger.debug("default Touch application config detected");
                        // The value goes into a static field, so a later matching literal
                        // overwrites an earlier one for the whole compilation.
                        CompilerContext.BaseAppConfig = (ObjectLiteral) defConfig;
                    }

                }
            }
        }
        return true;
    }

    @Override
    public boolean visit(FunctionCall node, SourceFileCache cache) {
        // The base visitor's handling of the call runs before the name checks below.
        super.visit(node, cache);
        final String fileName = cache.getContext().getCurrentFile().getFile().getName();
        final String name = AstUtil.resolveName(node.getTarget());
        if ("Ext.require".equals(name)) {
            processExtRequire(node, cache);
        } else if ("Ext.Loader.setPath".equals(name)) {
            processSetLoaderPath(node, cache);
        } else if ("Ext.application".equals(name) || ("Ext.setup".equals(name) && !"Ext-more.js".equals(fileName))) {
            _logger.debug("adding implicit dependency for Ext.application call");
            final List<AstNode> args = node.getArguments();
            // There are three cases. A single config object requires Ext.app.Application and
            // builds the virtual application class. A single string is required as a class name.
            // Anything else, including no arguments or several, just requires Ext.app.Application.
            if (args.size() == 1 && args.get(0) instanceof ObjectLiteral) {
                cache.getContext().requiresDefine("Ext.app.Application");
                final ObjectLiteral appConfig = (ObjectLiteral) args.get(0);
                processApplicationDependencies(appConfig, cache);
            } else if (args.size() == 1 && args.get(0) instanceof StringLiteral) {
                cache.getContext().requiresDefine(AstUtil.resolveName(args.get(0)));
            } else {
                cache.getContext().requiresDefine("Ext.app.Application");
            }

        }
        return true;
    }

    private void processApplicationDependencies(final ObjectLiteral appConfig, SourceFileCache cache) {
        // Sets extend to Ext.app.Application on the config object before it is recorded as a class
        // body.
        AstUtil.applySimplePropertyToObject(appConfig, "extend", "Ext.app.Application");
        final Map<String, AstNode> configs = AstUtil.getObjectProperties(appConfig);

        final String appName = AstUtil.resolveName(configs.get("name"));
        // For example, name: 'MyApp' gives the virtual class name MyApp.app.Application.
        final String tmpClassName = appName + ".app.Application";
        final StringLiteral appClassName = new StringLiteral();
        appClassName.setValue(tmpClassName);

        _logger.debug("Creating virtual class definition {}", tmpClassName);
        // Passing true marks the definition virtual, and appName is stored on it as
        // detectedApplicationName.
        processDefineObject(appConfig, appClassName, cache, appName, true);

        final Configuration config = CompilerContext.CurrentConfig;
        if (config.has("framework.name")) {
            final String name = config.get("framework.name").toString();
            if ("touch".equals(name)) {
                cache.getContext().requiresDefine("Ext.event.Dispatcher");
            }
        }

        if (configs.containsKey("autoCreateViewport")) {
            final AstNode node = configs.get("autoCreateViewport");
            // The value defaults to the string false. Only a string literal or a boolean keyword
            // can change it, so autoCreateViewport: 1 still counts as false.
            String value = "false";
            if (node instanceof StringLiteral) {
                value = ((StringLiteral) node).getValue();
            } else if (node instanceof KeywordLiteral) {
                final KeywordLiteral lit = (KeywordLiteral) node;
                if (lit.isBooleanLiteral()) {
                    value = lit.toSource();
                }
            }

            // For example, the keyword true gives the text true, which converts to true and adds a
            // requirement on MyApp.view.Viewport.
            final boolean doCreate = Converter.convert(value, Boolean.class);
            if (doCreate) {
                final String requirement = StringUtil.formatString("%s.view.Viewport", appName);
                _logger.debug("adding implicit requires for {}", requirement);
                cache.getContext().requiresDefine(requirement);
            }
        }
    }

    /**
     * A single argument is expected to be an object literal mapping namespace to path, with quoted
     * or bare keys; any other single argument is ignored. Only string values are recorded; array values are ignored. Otherwise the first
     * two arguments must both be strings.
     */
    protected void processSetLoaderPath(FunctionCall node, SourceFileCache cache) {
        final List<AstNode> args = node.getArguments();
        final CompilerContext ctx = cache.getContext();
        if (args.size() == 1) {
            if (!(args.get(0) instanceof ObjectLiteral)) {
                return;
            }
            for (final ObjectProperty prop : ((ObjectLiteral) args.get(0)).getElements()) {
                // Quoted keys arrive as StringLiteral and bare keys as Name. Both map the key to
                // the string value, so {'MyApp': 'app'} and {MyApp: 'app'} each set the path of
                // MyApp to app.
                if (prop.getLeft() instanceof StringLiteral) {
                    final StringLiteral name = (StringLiteral) prop.getLeft();
                    final AstNode config = prop.getRight();
                    if (config instanceof StringLiteral) {
                        ctx.setPath(name.getValue(), ((StringLiteral) config).getValue());
                    } else if (config instanceof ArrayLiteral) {

                    }
                } else if (prop.getLeft() instanceof Name) {
                    final String name = AstUtil.resolveName(prop.getLeft());
                    final AstNode config = prop.getRight();
                    if (config instanceof StringLiteral) {
                        ctx.setPath(name, ((StringLiteral) config).getValue());
                    } else if (config instanceof ArrayLiteral) {

                    }
                }
            }
        } else if (args.get(0) instanceof StringLiteral && args.get(1) instanceof StringLiteral) {
            final StringLiteral name = (StringLiteral) args.get(0);
            final StringLiteral path = (StringLiteral) args.get(1);
            ctx.setPath(name.getValue(), path.getValue());
        }
    }

    protected void processExtRequire(FunctionCall node, SourceFileCache cache) {
        // arguments may be strings or arrays of strings
        // only accept require calls made at the top level of the file
        final List<AstNode> args = node.getArguments();
        final CompilerContext ctx = cache.getContext();
        // The call's parent is its statement, and that statement's parent must be the AstRoot. A
        // require nested in a function or block stops here.
        final AstNode parent = node.getParent().getParent();
        if (!(parent instanceof AstRoot)) {
            return;
        }
        for (final AstNode arg : args) {
            if (arg instanceof StringLiteral) {
                // Strings and arrays can be mixed across arguments, e.g. Ext.require('A', ['B',
                // 'C']) requires A, B and C.
                ctx.requiresDefine(((StringLiteral) arg).getValue());
            } else if (arg instanceof ArrayLiteral) {
                for (final AstNode req : ((ArrayLiteral) arg).getElements()) {
                    // Only plain string elements are taken; any other element is skipped.
                    if (req instanceof StringLiteral) {
                        ctx.requiresDefine(((StringLiteral) req).getValue());
                    }
                }
            }
        }
    }


    @Override
    protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, SourceFileCache cache) {
        // The base class hook records a plain class definition, with no application name and not
        // virtual.
        return processDefineObject(obj, className, cache, null, false);
    }

    protected boolean processDefineObject(final ObjectLiteral obj, final StringLiteral className, final SourceFileCache cache, String appName, boolean virtual) {
        // Each call adds a new MetaClassDefinition to the context.
        final MetaClassDefinition def = new MetaClassDefinition(className, obj);
        cache.getContext().addClassDefinition(def);
        // A null or empty appName leaves detectedApplicationName unset.
        if (!StringUtil.isNullOrEmpty(appName)) {
            def.detectedApplicationName = appName;
        }
        def.setVirtual(virtual);
        return true;
    }


    @Override
    public boolean visit(Comment node, SourceFileCache cache) {
        // Only // comments are examined, because every directive pattern built by match requires a
        // leading //.
        if (!node.getCommentType().equals(Token.CommentType.LINE)) {
            return true;
        }
        checkFileTags(node, cache);
        checkFileRequire(node, cache);
        checkFileDefine(node, cache);
        checkFileUses(node, cache);
        checkTailTag(node, cache);
        return true;
    }

    private void checkFileRequire(Comment node, SourceFileCache cache) {
        final CompilerContext ctx = cache.getContext();
        for (final String path : match(node.getValue(), "require")) {
            // A value ending in .js becomes a file dependency and anything else a class
            // dependency, e.g. // @require foo.js calls requiresFile with foo.js.
            if (path.endsWith(".js")) {
                ctx.requiresFile(path);
            } else {
                ctx.requiresDefine(path);
            }
        }
    }

    private void checkFileDefine(Comment node, SourceFileCache cache) {
        for (final String define : match(node.getValue(), "define")) {
            cache.getContext().addDefine(define);
        }
    }

    private void checkFileUses(Comment node, SourceFileCache cache) {
        final CompilerContext ctx = cache.getContext();
        for (final String path : match(node.getValue(), "uses")) {
            if (path.endsWith(".js")) {
                ctx.usesFile(path);
            } else {
                ctx.usesDefine(path);
            }
        }
    }

    private void checkFileTags(Comment node, SourceFileCache cache) {
        for (final String tag : match(node.getValue(), "tag")) {
            cache.getContext().addTag(tag);
        }
    }

    private void checkTailTag(Comment node, SourceFileCache cache) {
        // With a null delimiter, match returns the whole trimmed comment, so a line // @tail adds
        // the tag // @tail itself.
        for (final String tag : match(node.getValue(), "tail", null)) {
            cache.getContext().addTag(tag);
        }
        final String tag = "@tail";
        final String value = node.getValue();
        // Separately, any occurrence of @tail anywhere in the comment text marks the file as a
        // tail file, not only an exact directive line.
        final int position = value.indexOf(tag);
        if (position >= 0) {
            cache.getContext().addTailFile();
        }
    }

    public static List<String> match(String comment, String tag) {
        return match(comment, tag, ",");
    }

    /**
     * Without a delimiter, the pattern has no capture group and allows only whitespace after the
     * tag. With a delimiter, everything after the tag and at least one whitespace character is
     * captured for splitting. The tag text is placed into the regex as given.
     */
    public static List<String> match(String comment, String tag, String delim) {
        if (StringUtil.isNullOrEmpty(delim)) {
            return match(comment, RegexUtil.getInstance().get(StringUtil.formatString("^//\\s*?@%s\\s*?", tag)), delim);
        } else {
            return match(comment, RegexUtil.getInstance().get(StringUtil.formatString("^//\\s*?@%s\\s+(.*?)", tag)), delim);
        }
    }

    public static List<String> match(String comment, Pattern pat) {
        return match(comment, pat, ",");
    }

    public static List<String> match(String comment, Pattern pat, String delim) {
        // The comment is trimmed, and matches() requires the pattern to cover all of it, e.g. //
        // @uses A,B yields A and B.
        final String input = comment.trim();
        final List<String> extracted = new ArrayList<>();
        final Matcher m = pat.matcher(input);
        final boolean matched = m.matches();
        if (matched) {
            // A pattern without exactly one group gives the whole match as a single entry. Split
            // pieces are not trimmed, so A, B gives A and a B with a leading space.
            if (StringUtil.isNullOrEmpty(delim) || m.groupCount() != 1) {
                extracted.add(m.group(0));
            } else {
                final String group1 = m.group(1);
                Collections.addAll(extracted, group1.split(delim));
            }
        }
        // When there is no match the list is empty rather than null.
        return extracted;
    }

}
