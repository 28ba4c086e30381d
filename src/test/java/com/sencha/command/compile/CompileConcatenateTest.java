package com.sencha.command.compile;

import com.sencha.command.Sencha;
import com.sencha.command.generator.GenerateJobsTest;
import com.sencha.exceptions.ExState;
import com.sencha.tools.compiler.jsb.statements.Statement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * "compile concatenate": dependency order, jsb "// <tag>" blocks, comment stripping and
 * compression, optimized classes, metadata block and sandbox, and parse errors.
 */
public class CompileConcatenateTest extends CompileTestSupport {

    @Test
    public void concatenatesInDependencyOrder() throws Exception {
        String classPath = writeClassPath();
        // loader paths handed over in a variable, not written out; a required name put together
        write("lib/Boot.js", "var paths = {'Lib': 'lib'};\nExt.Loader.setPath(paths);\n"
                + "Ext.require(['Lib.' + 'Other']);\n");
        String out = concat("-classpath=" + classPath);

        // the base class and the required class come before the class, although their folder is
        // listed after it; the used class is only queued after it
        assertBefore(out, "App.Base", "App.Main");
        assertBefore(out, "App.Helper", "App.Main");
        assertBefore(out, "App.Main", "App.util.Util");
        assertTrue(out, out.contains("Lib.Other"));
        assertTrue(out, out.contains("Ext.Loader.setPath(paths);"));
        // each file once
        assertEquals(out.indexOf("App.Helper'"), out.lastIndexOf("App.Helper'"));
    }

    @Test
    public void preprocessorBlocks() throws Exception {
        write("js/Feature.js", "var always = 1;\n"
                + "// <debug>\nvar debugOnly = 1;\n"
                + "    // <if browser=ie>\nvar debugIe = 1;\n    // </if>\n"
                + "// </debug>\n"
                + "//<!debug>\nvar releaseOnly = 1;\n//</!debug>\n"
                + "// <if browser=ie>\nvar ieOnly = 1;\n// </if>\n"
                + "var tail = 1;\n");
        String cp = "-classpath=" + path("js");

        // without options the preprocessor does not run at all
        String plain = concat(cp);
        assertTrue(plain, plain.contains("debugOnly") && plain.contains("releaseOnly") && plain.contains("ieOnly"));

        // debug off: debug blocks (with the nested block) go, inverted ones stay
        String release = concat(cp, "-debug=false");
        assertFalse(release, release.contains("debugOnly"));
        assertFalse(release, release.contains("debugIe"));
        assertTrue(release, release.contains("releaseOnly"));
        assertFalse(release, release.contains("ieOnly"));
        assertFalse(release, release.contains("<debug>"));
        assertTrue(release, release.contains("var always = 1;\n") && release.contains("var tail = 1;"));

        // options with a property condition, nested inside a kept block
        String ie = concat(cp, "-options=debug:true,browser:ie");
        assertTrue(ie, ie.contains("debugOnly") && ie.contains("debugIe") && ie.contains("ieOnly"));
        assertFalse(ie, ie.contains("releaseOnly"));

        String ff = concat(cp, "-options=debug:true,browser:ff");
        assertTrue(ff, ff.contains("debugOnly"));
        assertFalse(ff, ff.contains("debugIe") || ff.contains("ieOnly"));

        // the directive lines themselves are kept on request (a JVM-wide default, put back after)
        try {
            String tags = concat(cp, "-debug=false", "-include-preprocessor-tags=true");
            assertTrue(tags, tags.contains("// <debug>") && tags.contains("// </debug>"));
            assertFalse(tags, tags.contains("debugOnly"));
        } finally {
            Statement.IncludeDirectiveTags = false;
        }
    }

    @Test
    public void stripAndCompress() throws Exception {
        write("c/A.js", "/* header */\n/* block comment */\n// line comment\nExt.define('C.A', {\n    value: 1 + 2,\n    name: 'a'\n});\n");
        String cp = "-classpath=" + path("c");
        File out = new File(path("out.js"));

        compile(cp, "concatenate", "-strip-comments", "-output-file=" + out);
        String stripped = read(out);
        // the first comment is taken for a licence header and kept
        assertTrue(stripped, stripped.contains("/* header */"));
        assertFalse(stripped, stripped.contains("comment"));
        assertTrue(stripped, stripped.contains("value: 1 + 2"));

        compile(cp, "concatenate", "-closure", "-output-file=" + out);
        String closure = read(out);
        assertFalse(closure, closure.contains("comment") || closure.contains("header"));
        assertTrue(closure, closure.contains("Ext.define(\"C.A\",{value:3,name:\"a\"})"));
    }

    /**
     * Needs the YUI compressor jar in the base folder's lib/ and js-beautify's beautify.js in its
     * js/, as the build packs them.
     */
    @Test
    public void yuiAndBeautify() throws Exception {
        write("c/A.js", "Ext.define('C.A', {\n    longName: function(argumentOne) {\n        return argumentOne;\n    }\n});\n");
        String cp = "-classpath=" + path("c");
        File out = new File(path("out.js"));

        compile(cp, "concatenate", "-yui", "-output-file=" + out);
        String yui = read(out);
        assertTrue(yui, yui.contains("Ext.define(\"C.A\",{longName:function(a){return a}})"));

        write("d/B.js", "Ext.define('D.B',{f:function(x){if(x){return 1}return 2}});");
        compile("-classpath=" + path("d"), "concatenate", "-beautify", "-output-file=" + out);
        String pretty = read(out);
        assertTrue(pretty, pretty.contains("Ext.define('D.B', {\n    f: function(x) {\n        if (x) {\n"));
    }

    @Test
    public void optimizeThenConcatenate() throws Exception {
        String cp = "-classpath=" + writeClassPath();
        // a body form the class scan does not support is left as written
        write("lib/Odd.js", "Ext.define('Lib.Odd', someConfig);\n");

        String out = concat(cp, "optimize", "-define-rewrite");
        assertTrue(out, out.startsWith("var App = App || {};\nif (!App.util) App.util = {};\nvar Lib = Lib || {};\n"));
        assertTrue(out, out.contains("(Ext.cmd.derive('App.Main', App.Base, {alternateClassName: 'App.Primary'}, 0, "
                + "[\"main\"], [\"main\"], {\"main\": true}, [\"widget.main\"], 0, [App, 'Main', App, 'Primary'], 0));"));
        assertTrue(out, out.contains("Ext.define('Lib.Odd', someConfig);"));
    }

    /**
     * The metadata block and the sandbox (its template from the framework's config folder, given
     * here as a setting) around the classes, written to standard output; no output file is a
     * mistake.
     */
    @Test
    public void metadataBlockSandboxAndStdout() throws Exception {
        String cp = "-classpath=" + writeClassPath();
        write("fw/sandbox-template.js.tpl", "(function(Ext) {\n{data}\n})(this.{jsPrefix} || (this.{jsPrefix} = {}),"
                + " '{cssPrefix}');\n");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            new Sencha(false).dispatch("config", "-prop", "framework.config.dir=" + path("fw"), "then",
                    "compile", "-temp-directory=" + path("compile-tmp"), cp, "union", "-class=App.Main", "and",
                    "concatenate", "-metadata-block", "-sandbox=S5:x-s5-", "-output-file=$");
        } finally {
            System.setOut(stdout);
        }
        String out = buf.toString("UTF-8");
        assertTrue(out, out.contains("(function(Ext) {\nExt._aliasMetadata = {\n  \"App.Main\": [\n    \"widget.main\"\n"));
        assertBefore(out, "Ext._alternatesMetadata = {\n  \"App.Main\": [\n    \"App.Primary\"\n", "Ext.define('App.Main'");
        assertTrue(out, out.contains("})(this.S5 || (this.S5 = {}), 'x-s5-');"));

        ExState missing = assertThrows(ExState.class, () -> compile(cp, "concatenate"));
        assertTrue(missing.getMessage(), missing.getMessage().contains("output-file"));
    }

    /**
     * With a framework given by -sdk, the sandbox template comes from the program's plug-in of
     * that framework.
     */
    @Test
    public void sandboxOfTheFramework() throws Exception {
        File out = new File(path("out.js"));
        senchaIn(_tmp.getRoot(), "-sdk", GenerateJobsTest.SDK, "compile", "-classpath=" + writeClassPath(),
                "-temp-directory=" + path("compile-tmp"), "union", "-class=App.Base", "and",
                "concatenate", "-sandbox=SBX:sbx-", "-output-file=" + out);
        String text = read(out);
        assertTrue(text, text.startsWith("(function(Ext, cssPrefix) {\nExt.define('App.Base'"));
        assertTrue(text, text.endsWith("})(this.SBX || (this.SBX = {}), 'sbx-');\n"));
    }

    @Test
    public void parseErrorNamesFileAndLine() throws Exception {
        write("bad/Good.js", "Ext.define('Bad.Good', {});\n");
        write("bad/Broken.js", "Ext.define('Bad.Broken', {\n    a: 1,\n    b: = 2\n});\n");

        assertThrows(RuntimeException.class, () -> concat("-classpath=" + path("bad")));

        String file = new File(path("bad/Broken.js")).getCanonicalPath();
        boolean found = false;
        for (String line : _log) {
            if (line.contains("C2000") && line.contains(file + ":3:")) {
                found = true;
            }
        }
        assertTrue("no parse error for " + file + ":3 in " + _log, found);
    }
}
