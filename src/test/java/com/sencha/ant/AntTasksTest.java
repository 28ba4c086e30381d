package com.sencha.ant;

import com.sencha.command.Sencha;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "sencha ant -file build.xml target" (run in-process) on a build file that declares the program's
 * own tasks (com/sencha/ant/antlib.xml) and uses them.
 */
public class AntTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String BUILD = String.join("\n",
        "<project name='tasks'>",
        "  <taskdef resource='com/sencha/ant/antlib.xml'/>",
        "  <target name='all'>",
        "    <mkdir dir='${basedir}/out'/>",
        "    <x-load-properties file='${basedir}/in.properties'/>",
        "    <x-property-file file='${basedir}/out/out.properties'>",
        "      <entry key='greeting' value='${greeting}'/>",
        "    </x-property-file>",
        "    <x-generate file='${basedir}/hello.txt.tpl' tofile='${basedir}/out/hello.txt'>",
        "      <param name='who' value='${greeting}'/>",
        "    </x-generate>",
        "    <x-script-def name='x-write'>",
        "      <attribute name='file'/>",
        "      var out = new java.io.FileWriter(attributes.get('file'));",
        "      out.write('written by ' + project.getName());",
        "      out.close();",
        "    </x-script-def>",
        "    <x-write file='${basedir}/out/script.txt'/>",
        "    <x-strip-js srcFile='${basedir}/a.js' outFile='${basedir}/out/stripped.js'/>",
        "    <x-compress-js srcFile='${basedir}/a.js' outFile='${basedir}/out/a.min.js'/>",
        "    <x-split-css file='${basedir}/big.css' outDir='${basedir}/out/css' limit='2'/>",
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
        write("in.properties", "greeting=hello\n");
        write("hello.txt.tpl", "Hello, {who}!");
        write("a.js", "/* header */\n// a line comment\nfunction add(first, second) {\n    return first + second;\n}\n");
        write("b.js", "var b = 2;\n");
        write("big.css", ".a{color:red}\n\n.b{color:blue}\n\n.c{color:green}\n");
        write("dbg.js", "var a = 1;\n// <debug>\nlog(a);\n// </debug>\n");
        write("theme.css", ".a { color: red; }\n/*<slicer>*/\n.x-frame { color: blue; }\n/*</slicer>*/\n");
        write("header.txt", "/* (c) */\n");
        write("src/A.js", "Ext.define('My.A', {});\n");
        File build = write("build.xml", BUILD);

        InputStream in = System.in;
        // the watch runs until its input ends
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            new Sencha(false).dispatch("-cwd=" + tmp.getRoot(), "ant", "-file", build.getPath(), "all");
        } finally {
            System.setIn(in);
        }

        assertTrue(read("out/out.properties").contains("greeting=hello"));
        assertEquals("Hello, hello!", read("out/hello.txt"));
        assertEquals("written by tasks", read("out/script.txt"));
        String stripped = read("out/stripped.js");
        assertTrue(stripped, stripped.contains("function add(first, second)") && !stripped.contains("line comment"));
        String min = read("out/a.min.js");
        assertTrue(min, min.startsWith("function add(") && !min.contains("first"));
        assertTrue(read("out/css/big.css").contains("@import 'big_02.css';"));
        assertTrue(read("out/css/big_02.css").contains(".c{color:green}"));
        assertFalse(read("out/dbg.js").contains("log(a)"));
        assertEquals(".a { color: red; }\n", read("out/theme.css"));
        assertEquals("/* (c) */\nExt.define('My.A', {});\n", read("out/copy/A.js").replace("\r\n", "\n"));
        assertTrue(read("out/all.js").contains("Ext.define('My.A'"));
        String ab = read("out/ab.js");
        assertTrue(ab, ab.contains("function add(first") && ab.contains("var b = 2;"));
    }

    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }
}
