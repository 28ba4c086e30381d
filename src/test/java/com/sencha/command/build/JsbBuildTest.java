/*
 * Writes a small project before each test, with three source files, a stylesheet and a demo.jsb3
 * file, then runs the "build" command in-process on it and compares the deploy folder with texts
 * built from the same constants. The project file defines two packages, "core" with Base.js and
 * Util.js and "widgets" with Panel.js, and two builds of both packages, one flagged for
 * compression. One test forces everything uncompressed, one lets the compress flag act, and one
 * names a project file that is not there. build prefixes the command name to the arguments; read
 * and write work on paths relative to a folder, in UTF-8.
 */
package com.sencha.command.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "build" of a legacy .jsb3 project: two packages and two builds made of them, written with their
 * resources to a deploy folder, with and without compression.
 */
public class JsbBuildTest {
    /**
     * A new folder per test keeps each deploy folder empty when the build starts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The license text from the project file wrapped in a block comment; every output is expected
     * to start with it.
     */
    private static final String LICENSE = "/*\nDemo 1.0\n*/\n";
    /**
     * The line comment and the four-space indent are there so the compressed output can be checked
     * for their absence.
     */
    private static final String BASE = "var Demo = {\n    // the version\n    version: '1.0'\n};\n";
    /**
     * The parameter names "first" and "second" are there so the compressed output can be checked
     * for renamed locals.
     */
    private static final String UTIL = "Demo.util = {\n    sum: function (first, second) {\n"
        + "        return first + second;\n    }\n};\n";
    private static final String PANEL = "Demo.Panel = function (title) {\n    this.title = title;\n};\n";

    private File _jsb;

    @Before
    public void setUp() throws Exception {
        File project = tmp.newFolder("project");
        write(project, "src/core/Base.js", BASE);
        write(project, "src/core/Util.js", UTIL);
        write(project, "src/widgets/Panel.js", PANEL);
        write(project, "resources/css/demo.css", "body { margin: 0; }\n");
        // Each entry in "files" names its source as path plus name, e.g. "src/core/" + "Base.js";
        // "file" and "target" are output paths under the deploy folder.
        _jsb = write(project, "demo.jsb3", "{\n"
            + "  \"projectName\": \"Demo\",\n"
            + "  \"licenseText\": \"Demo 1.0\",\n"
            + "  \"packages\": [\n"
            + "    {\"name\": \"Demo Core\", \"id\": \"core\", \"file\": \"pkgs/core.js\", \"files\": [\n"
            + "       {\"path\": \"src/core/\", \"name\": \"Base.js\"},\n"
            + "       {\"path\": \"src/core/\", \"name\": \"Util.js\"}]},\n"
            + "    {\"name\": \"Demo Widgets\", \"id\": \"widgets\", \"file\": \"pkgs/widgets.js\", \"files\": [\n"
            + "       {\"path\": \"src/widgets/\", \"name\": \"Panel.js\"}]}\n"
            + "  ],\n"
            + "  \"builds\": [\n"
            + "    {\"name\": \"Demo All\", \"target\": \"demo-all.js\", \"compress\": true,\n"
            + "     \"packages\": [\"core\", \"widgets\"]},\n"
            + "    {\"name\": \"Demo All Debug\", \"target\": \"demo-all-debug.js\",\n"
            + "     \"packages\": [\"core\", \"widgets\"]}\n"
            + "  ],\n"
            + "  \"resources\": [{\"src\": \"resources/\", \"dest\": \"resources/\"}]\n"
            + "}\n");
    }

    @Test
    public void packagesBuildsAndResourcesAreWrittenUncompressed() throws Exception {
        File deploy = new File(tmp.getRoot(), "deploy");
        // "-nocompress" overrides the build's compress flag, so demo-all.js is expected as plain
        // text too.
        build("-project-file", _jsb.getPath(), "-deploy-dir", deploy.getPath(), "-nocompress");

        // Each source is followed by one extra "\n": core is LICENSE + BASE + "\n" + UTIL + "\n".
        String core = LICENSE + BASE + "\n" + UTIL + "\n";
        String widgets = LICENSE + PANEL + "\n";
        assertEquals(core, read(deploy, "pkgs/core.js"));
        assertEquals(widgets, read(deploy, "pkgs/widgets.js"));
        // a build is its packages in order; the leading license is not repeated
        assertEquals(core + "\n" + widgets + "\n", read(deploy, "demo-all.js"));
        // With compression off, the two builds name the same packages and so must be identical.
        assertEquals(read(deploy, "demo-all.js"), read(deploy, "demo-all-debug.js"));
        assertEquals("body { margin: 0; }\n", read(deploy, "resources/css/demo.css"));
    }

    @Test
    public void buildsMarkedCompressAreMinifiedUnderTheirLicense() throws Exception {
        File deploy = new File(tmp.getRoot(), "deploy");
        // Without "-nocompress" only demo-all.js carries "compress": true and is minified.
        build("-project-file", _jsb.getPath(), "-deploy-dir", deploy.getPath());

        String all = read(deploy, "demo-all.js");
        assertTrue(all, all.startsWith(LICENSE));
        // Everything after the license header is the minified code.
        String code = all.substring(LICENSE.length());
        // Comments and indentation must be gone from the compressed code.
        assertFalse(code, code.contains("the version") || code.contains("\n    "));
        assertFalse(code, code.contains("first") || code.contains("Demo 1.0"));   // names shortened
        // Minified output has no spaces around "=" or "{", and property names are kept even though
        // local names are not.
        assertTrue(code, code.contains("Demo.util={sum:function("));
        assertTrue(code, code.contains("Demo.Panel=function("));

        // packages and the debug build carry no compress flag: left as they are
        assertEquals(LICENSE + BASE + "\n" + UTIL + "\n", read(deploy, "pkgs/core.js"));
        // The debug build keeps UTIL exactly as written.
        assertTrue(read(deploy, "demo-all-debug.js").contains(UTIL));
    }

    @Test
    public void aMissingProjectFileIsReported() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.jsb3");
        try {
            // The project file does not exist, so the command must throw with its file name in the
            // message.
            build("-project-file", missing.getPath(), "-deploy-dir", tmp.getRoot().getPath());
            fail("no project file");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing.jsb3"));
        }
    }

    private static void build(String... args) {
        // The command name "build" goes first, followed by the caller's arguments unchanged.
        String[] all = new String[args.length + 1];
        all[0] = "build";
        System.arraycopy(args, 0, all, 1, args.length);
        new Sencha(false).dispatch(new Arguments(all));
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates any missing parent folders, and returns the file so setUp can keep the project
     * file's path.
     */
    private static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
