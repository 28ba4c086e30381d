/*
 * Runs one build file in-process through the Sencha command line and checks the file each of the
 * program's Ant tasks produces. The test first generates an app and writes input files under a
 * temporary folder, then dispatches "ant -file build.xml all". Target all runs the tasks in order,
 * and later tasks rely on earlier ones: properties loaded first feed the property file and
 * template, and the jar built by javac is added to the classpath before the script task calls into
 * it. Each assertion reads one output under out/.
 */
package com.sencha.ant;

import com.sencha.command.Sencha;
import com.sencha.command.TempHome;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.sencha.command.generator.GenerateJobsTest.SDK;
import static com.sencha.command.generator.GenerateJobsTest.sencha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "sencha ant -file build.xml target" (run in-process) on a build file that declares the program's
 * own tasks (com/sencha/ant/antlib.xml) and uses them; the app tasks work on an app generated from the
 * stand-in framework.
 */
public class AntTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    /**
     * Target all writes everything under ${basedir}/out; one and two only touch marker files, so
     * x-ant-call can be checked through them. The project description and one's description are
     * what x-get-project-targets should report.
     */
    private static final String BUILD = String.join("\n",
        "<project name='tasks'>",
        "  <description>the program's tasks</description>",
        "  <taskdef resource='com/sencha/ant/antlib.xml'/>",
        "  <target name='one' description='first target'><touch file='${basedir}/out/one'/></target>",
        "  <target name='two'><touch file='${basedir}/out/two'/></target>",
        "  <target name='all'>",
        "    <mkdir dir='${basedir}/out'/>",
        "    <x-load-properties file='${basedir}/in.properties'/>",
        "    <x-load-json-properties file='${basedir}/in.json' prefix='lj'/>",
        "    <x-sencha-init dir='${basedir}/MyApp' prefix='my.'/>",
        "    <x-compile refid='app' dir='${basedir}/MyApp'>",
        "      load-app",
        "      -tag-name=app",
        "      -temp-directory=${basedir}/tmp",
        "    </x-compile>",
        "    <x-app-builder-properties refid='app' splitModePropName='split' pageModePropName='mode'/>",
        "    <x-property-file file='${basedir}/out/out.properties'>",
        "      <entry key='greeting' value='${greeting}'/>",
        "      <entry key='json' value='${lj.jsonkey}'/>",
        "      <entry key='app' value='${my.app.name}'/>",
        "      <entry key='mode' value='${mode}'/>",
        "    </x-property-file>",
        "    <x-get-project-targets property='targets'/>",
        "    <echo file='${basedir}/out/targets.txt' message='${targets}'/>",
        "    <x-ant-call target='one, two'/>",
        "    <x-sencha-compile><classpath value='${basedir}/src'/>",
        "      <page inputPage='${basedir}/page.html' outputPage='${basedir}/out/page/page.html'/>",
        "    </x-sencha-compile>",
        "    <javac srcdir='${basedir}/lib' destdir='${basedir}/out' includeantruntime='false'/>",
        "    <jar destfile='${basedir}/out/my.jar' basedir='${basedir}/out' includes='my/**'/>",
        "    <x-extend-classpath><jar path='${basedir}/out/my.jar'/></x-extend-classpath>",
        "    <x-generate file='${basedir}/hello.txt.tpl' tofile='${basedir}/out/hello.txt'>",
        "      <param name='who' value='${greeting}'/>",
        "    </x-generate>",
        "    <x-script-def name='x-write'>",
        "      <attribute name='file'/>",
        "      var out = new java.io.FileWriter(attributes.get('file'));",
        "      out.write('written by ' + project.getName() + ' ' + Packages.my.Hello.hi());",
        "      out.close();",
        "    </x-script-def>",
        "    <x-write file='${basedir}/out/script.txt'/>",
        "    <x-strip-js srcFile='${basedir}/a.js' outFile='${basedir}/out/stripped.js'/>",
        "    <x-compress-js srcFile='${basedir}/a.js' outFile='${basedir}/out/a.min.js'/>",
        "    <x-split-css file='${basedir}/big.css' outDir='${basedir}/out/css' limit='2'/>",
        "    <x-split-css file='${basedir}/min.css' outDir='${basedir}/out/min' limit='2'/>",
        "    <x-js-preprocess file='${basedir}/dbg.js' tofile='${basedir}/out/dbg.js'/>",
        "    <x-css-preprocess file='${basedir}/theme.css' tofile='${basedir}/out/theme.css'/>",
        "    <x-copy-text-file toDir='${basedir}/out/copy' addHeader='${basedir}/header.txt'>",
        "      <fileset dir='${basedir}/src'/>",
        "    </x-copy-text-file>",
        "    <x-compile refid='compiler'>",
        "      -classpath=${basedir}/src",
        "      concat",
        "      -out=${basedir}/out/all.js",
        "    </x-compile>",
        "    <x-watch compilerRef='compiler' watcherRef='watcher' targets='none'/>",
        "    <x-sencha-command>",
        "      fs",
        "      concatenate",
        "      -from=${basedir}/a.js,${basedir}/b.js",
        "      -to=${basedir}/out/ab.js",
        "    </x-sencha-command>",
        "  </target>",
        "</project>",
        "");

    @Test
    public void buildFileRunsTheProgramsTasks() throws Exception {
        // Generates MyApp from the SDK so that x-sencha-init and the load-app compile in the build
        // have an app folder to read.
        sencha(tmp.getRoot(), "-sdk", SDK, "generate", "app", "-refresh", "false", "MyApp", tmp.getRoot() + "/MyApp");
        write("in.properties", "greeting=hello\n");
        write("in.json", "{\"jsonkey\": \"fromjson\"}");
        // Compiled by javac and jarred in the build, then called from the script task as
        // Packages.my.Hello.hi().
        write("lib/my/Hello.java", "package my; public class Hello { public static String hi() { return \"hi\"; } }");
        write("hello.txt.tpl", "Hello, {who}!");
        // Contains a block comment, a line comment and long parameter names, so the stripped and
        // compressed outputs can be told apart.
        write("a.js", "/* header */\n// a line comment\nfunction add(first, second) {\n    return first + second;\n}\n");
        write("b.js", "var b = 2;\n");
        // Five rules holding six selectors; the expected parts have at most two selectors each, so
        // .c stands alone because adding the two-selector .d,.e rule would make three.
        write("big.css", ".a{color:red}\n.b{color:red}\n.c{color:red}\n.d,\n.e{color:red}\n.f{color:red}\n");
        // All three rules sit on one line, so splitting at the limit of two has to cut inside that
        // line.
        write("min.css", ".a{color:red}.b{color:red}.c{color:red}\n");
        write("dbg.js", "var a = 1;\n// <debug>\nlog(a);\n// </debug>\n");
        // The block between the slicer markers is expected to be dropped from the output, as is
        // the debug block in dbg.js.
        write("theme.css", ".a { color: red; }\n/*<slicer>*/\n.x-frame { color: blue; }\n/*</slicer>*/\n");
        write("header.txt", "/* (c) */\n");
        write("src/A.js", "Ext.define('My.A', {});\n");
        // The x-compile markers wrap the script tag that x-sencha-compile replaces with a
        // reference to the concatenated all-classes.js.
        write("page.html", "<!-- <x-compile> -->\n<script src=\"src/A.js\"></script>\n<!-- </x-compile> -->\n");
        File build = write("build.xml", BUILD);

        // System.in and the thread's context class loader are saved here and restored in finally,
        // so an empty input given to x-watch and any loader set during the run do not leak into
        // later tests.
        InputStream in = System.in;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // the watch runs until its input ends
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            new Sencha(false).dispatch("-cwd=" + tmp.getRoot(), "ant", "-file", build.getPath(), "all");
        } finally {
            System.setIn(in);
            Thread.currentThread().setContextClassLoader(loader);
        }

        String props = read("out/out.properties");
        // greeting comes from in.properties, json from in.json under the lj prefix, app from
        // my.app.name set by x-sencha-init with prefix "my.", and mode from the property named by
        // pageModePropName.
        assertTrue(props, props.contains("greeting=hello") && props.contains("json=fromjson")
            && props.contains("app=MyApp") && props.contains("mode=xcompile"));
        // The {who} placeholder is filled with the param value, which is the greeting loaded from
        // in.properties.
        assertEquals("Hello, hello!", read("out/hello.txt"));
        String targets = read("out/targets.txt");
        assertTrue(targets, targets.contains("the program's tasks") && targets.contains("one : first target"));
        // Both markers exist because x-ant-call accepts the comma-and-space list "one, two".
        assertTrue(new File(tmp.getRoot(), "out/one").exists() && new File(tmp.getRoot(), "out/two").exists());
        assertTrue(read("out/page/page.html").contains("src=\"all-classes.js\""));
        assertTrue(read("out/page/all-classes.js").contains("Ext.define('My.A'"));
        // The project name "tasks" and "hi" from the jar show that the script sees both the
        // project and the extended classpath.
        assertEquals("written by tasks hi", read("out/script.txt"));
        String stripped = read("out/stripped.js");
        // Stripping removes comments but keeps the code and its names as written.
        assertTrue(stripped, stripped.contains("function add(first, second)") && !stripped.contains("line comment"));
        String min = read("out/a.min.js");
        // Compression keeps the function name but renames the parameters, so "first" no longer
        // appears.
        assertTrue(min, min.startsWith("function add(") && !min.contains("first"));
        // The original file is rewritten to import its parts, the last of which is big_04.css.
        assertTrue(read("out/css/big.css").contains("@import 'big_04.css';"));
        assertEquals(".a{color:red}\n.b{color:red}|.c{color:red}|.d,\n.e{color:red}|.f{color:red}",
            read("out/css/big_01.css") + "|" + read("out/css/big_02.css") + "|" + read("out/css/big_03.css") + "|"
                + read("out/css/big_04.css"));
        // minified on one line: cut inside the line
        assertEquals(".a{color:red}.b{color:red}|.c{color:red}", read("out/min/min_01.css") + "|" + read("out/min/min_02.css"));
        assertFalse(read("out/dbg.js").contains("log(a)"));
        assertEquals(".a { color: red; }\n", read("out/theme.css"));
        // Line endings are normalised to "\n" so the check does not depend on the platform; the
        // header comes first, then the copied source.
        assertEquals("/* (c) */\nExt.define('My.A', {});\n", read("out/copy/A.js").replace("\r\n", "\n"));
        // The compiler kept under refid compiler concatenates the classpath sources into all.js.
        assertTrue(read("out/all.js").contains("Ext.define('My.A'"));
        String ab = read("out/ab.js");
        // The fs concatenate command joins a.js and b.js, so both files' code appears in ab.js.
        assertTrue(ab, ab.contains("function add(first") && ab.contains("var b = 2;"));
    }

    /**
     * Creates parent folders first, since paths such as lib/my/Hello.java are nested.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Reads a file under the temporary root as UTF-8.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }
}
