/*
 * Configures and runs the class definition Optimizer against the compiler context. The rewrite
 * setters install a define rewriter on the optimizer as soon as they are called. execute first
 * adds optimizer support source directories to the root class path scope, unless test mode turned
 * that off, and then builds. Configuration values such as the framework config directory feed both
 * the rewriter template search and the support paths.
 */
package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.Optimizer;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class OptimizeCommand extends Command {

    public OptimizeCommand(CompileCommands compiler) {
        super();
        this._compiler = compiler;
    }

    @Doc(value = "enables / disables class definition optimizations (default: false)")
    public void setDefineRewrite(boolean enable) {
        // Passing false only skips setup; it does not undo a rewriter installed by an earlier
        // call.
        if (!enable) {
            return;
        }

        // perform initial setup
        setupDefineRewriter();
    }

    /**
     * Sets up the define rewriter in test mode, without the helper scope
     * and without namespace statements.
     */
    public void setTestRewrite(boolean enable) {
        if (!enable) {
            return;
        }

        // in test mode, we shouldn't include the helper scope
        _includeHelperScope = false;
        _compiler.getContext().setIncludeNamespace(false);

        // now set up the rewriter
        setupDefineRewriter();
    }

    @ConfigKey(value = "framework.config.dir")
    public void setFrameworkPluginDir(String dir) {
        // The value is stored in canonical form. The template search in setupDefineRewriter starts
        // from this directory, so this value needs to be set before a rewrite setter runs.
        _frameworkPluginDir = PathUtil.getCanonicalFile(dir);
    }

    @Doc(value = "enables / disables class system metadata inclusion in optimized output")
    public void setIncludeMetadata(boolean include) {
        // The value is written straight to the optimizer's field; this class keeps no copy.
        _optimizer.includeMetadata = include;
    }

    @Override
    public void execute() {
        CompilerContext context = _compiler.getContext();

        if (_includeHelperScope) {

            // Support paths are added to the root scope reached from the current scope, not to the
            // current scope itself.
            ClassPathScope ctxCurrent = context.getCurrentScope().getRootClassPathScope();

            ctxCurrent.addPathEntries(
                    CollectionUtil.wrap(getOptimizerSupportPaths()).<ClassPathScope.PathEntrySpec> transform(
                            new CollectionUtil.Func<String, ClassPathScope.PathEntrySpec>() {
                                @Override
                                public ClassPathScope.PathEntrySpec map(String i) {
                                    ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();

                                    spec.path = i;
                                    // Every support entry is tagged Ext.cmd.derive.
                                    spec.tags.add("Ext.cmd.derive");

                                    return spec;
                                }
                            }));
        }
        _optimizer.build(context);
    }

    private ClassPathScope getOptimizerSupportScope() {
        String[] paths = getOptimizerSupportPaths();

        ClassPathScope scope = new ClassPathScope();
        scope.addPaths(paths);
        return scope;
    }

    /**
     * Collects the "src" directories of the plugins root, the framework
     * plugin directory and the framework config directory.
     * 
     * @return all of the paths we need to include
     */
    private String[] getOptimizerSupportPaths() {
        Configuration config = getConfiguration();

        String verConfigPath = null;
        String fwConfigPath = null;
        // The paths are built up in levels. With cmd.config.dir "/cmd" and framework.name "ext",
        // the list starts with "/cmd/plugins/src" and then "/cmd/plugins/ext/src", followed by
        // "<framework.config.dir>/src" when that key exists.
        String rootConfigPath = PathUtil.join(config.get("cmd.config.dir").toString(), "plugins");

        if (config.has("framework.name")) {
            fwConfigPath = PathUtil.join(rootConfigPath, config.get("framework.name").toString());
        }

        if (config.has("framework.config.dir")) {
            verConfigPath = config.get("framework.config.dir").toString();
        }

        // create array paths for each applicable config level
        List<String> paths = new ArrayList<String>();
        paths.add(PathUtil.join(rootConfigPath, "src"));
        if (!StringUtil.isNullOrEmpty(fwConfigPath))
            paths.add(PathUtil.join(fwConfigPath, "src"));
        if (!StringUtil.isNullOrEmpty(verConfigPath))
            paths.add(PathUtil.join(verConfigPath, "src"));

        // return array
        return paths.toArray(new String[paths.size()]);
    }

    private void setupDefineRewriter() {
        if (_useXTemplate) {
            // XTemplate version of define-rewriter is used
            File dir = _frameworkPluginDir;
            // Walks from the framework plugin directory up through its parents and uses the first
            // define-rewriter.tpl found. If none is found up to the filesystem root, or the
            // directory was never set, this branch installs no rewriter.
            while (dir != null) {
                File file = new File(dir, "define-rewriter.tpl");
                if (file.exists()) {
                    // use the first define-rewriter.tpl found up the
                    // hierarchy but use the define-rewriter.js from the
                    // framework plugin directory
                    XTemplateTransformer tpl = new XTemplateTransformer(FileUtil.readFile(file));

                    // The script always comes from the framework plugin directory itself, even
                    // when the template was found in an ancestor directory.
                    tpl.getJavaScriptHost().load(new File(_frameworkPluginDir, "define-rewriter.js"));

                    _optimizer.setupDefineRewriter(tpl);
                    break;
                }

                dir = dir.getParentFile();
            }
        } else {
            _optimizer.setupDefineRewriter();
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * True by default; only setTestRewrite clears it.
     */
    private boolean _includeHelperScope = true;
    private Optimizer _optimizer = new Optimizer();
    private final CompileCommands _compiler;
    private File _frameworkPluginDir;
    private boolean _useXTemplate = false;
}
