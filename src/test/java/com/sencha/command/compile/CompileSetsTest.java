package com.sencha.command.compile;

import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExState;

import org.junit.Test;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Selecting the files of "compile": include, exclude and union by namespace, class, tag and
 * file; save and restore, push and pop, and intersect of saved sets; references added by
 * require and load-refs, and the ignored files.
 */
public class CompileSetsTest extends CompileTestSupport {

    @Test
    public void includeExcludeUnion() throws Exception {
        String cp = "-classpath=" + writeClassPath();

        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-namespace=App"),
                "App.Base", "App.Helper", "App.util.Util", "App.Main");
        assertClasses(concat(cp, "exclude", "-namespace=App.util"),
                "App.Base", "App.Helper", "App.Main", "Lib.Other");
        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-tag=extra"), "Lib.Other");
        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-file=src/H*.js"), "App.Helper");
        // inverted match: everything but the tagged file
        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-tag=extra", "-not"),
                "App.Base", "App.Helper", "App.util.Util", "App.Main");
        // a class alone, or with what it requires and uses
        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-class=App.Main"), "App.Main");
        assertClasses(concat(cp, "exclude", "-all", "and", "include", "-class=App.Main", "-recursive"),
                "App.Base", "App.Helper", "App.util.Util", "App.Main");
        // union starts from nothing
        assertClasses(concat(cp, "union", "-tag=extra"), "Lib.Other");
        assertClasses(concat(cp, "union", "-namespace=App.util", "and", "union", "-class=App.Helper"),
                "App.Helper");
    }

    @Test
    public void saveRestorePushPop() throws Exception {
        String cp = "-classpath=" + writeClassPath();

        assertClasses(concat(cp, "union", "-namespace=Lib", "and", "save", "lib",
                "and", "include", "-all", "and", "restore", "lib"), "Lib.Other");
        // a saved set as a filter
        assertClasses(concat(cp, "union", "-class=App.Base", "and", "save", "base",
                "and", "union", "-tag=extra", "and", "include", "-set=base"), "App.Base", "Lib.Other");
        assertClasses(concat(cp, "union", "-namespace=App", "and", "save", "app",
                "and", "include", "-all", "and", "exclude", "-set=app"), "Lib.Other");

        // pop brings back the state of the matching push
        assertClasses(concat(cp, "exclude", "-namespace=App", "and", "push",
                "and", "include", "-all", "and", "push", "and", "exclude", "-all", "and", "pop"),
                "App.Base", "App.Helper", "App.util.Util", "App.Main", "Lib.Other");

        assertThrows(ExState.class, () -> compile(cp, "pop"));
    }

    @Test
    public void intersect() throws Exception {
        String cp = "-classpath=" + writeClassPath();
        String[] sets = {cp, "union", "-namespace=App", "and", "save", "app",
                "and", "union", "-class=App.Main,Lib.Other", "and", "save", "picked", "and"};

        assertClasses(concat(with(sets, "intersect", "-sets=app,picked")), "App.Main");
        // one match is enough with a minimum of 1
        assertClasses(concat(with(sets, "intersect", "-sets=app,picked", "-min-match=1")),
                "App.Base", "App.Helper", "App.util.Util", "App.Main", "Lib.Other");
        // "." is the current set; the result can be saved and used later
        assertClasses(concat(with(sets, "union", "-namespace=App.util", "and",
                "intersect", "-sets=.,app", "-name=util", "and", "include", "-all", "and", "restore", "util")),
                "App.util.Util");
    }

    @Test
    public void referencesAndIgnoredFiles() throws Exception {
        String cp = "-classpath=" + writeClassPath();
        String[] other = {"and", "union", "-class=Lib.Other", "-recursive"};

        // a requirement added on the command line, or loaded from a file, is followed like one in
        // the source
        assertClasses(concat(with(new String[] {cp, "require", "-source-name=Lib.Other", "-requires=App.Base"},
                other)), "App.Base", "Lib.Other");
        write("refs.json", "[{\"srcName\": \"Lib.Other\", \"refName\": \"App.Helper\"}]");
        assertClasses(concat(with(new String[] {cp, "load-refs", "-file-name=" + path("refs.json")}, other)),
                "App.Helper", "Lib.Other");
        // a class that is nowhere, and a reference file that is not there
        assertThrows(ExBuild.class, () -> concat(with(new String[] {cp, "require", "-source-name=Lib.Other",
                "-requires=App.Nowhere"}, other)));
        assertThrows(ExBuild.class, () -> compile(cp, "load-refs", "-file-name=" + path("none.json")));

        compile(cp, "-ignore=Other", "show-ignored");
        assertTrue(_log.toString(), _log.contains("INFO IGNORED : " + path("lib/Other.js")));
    }

    @Test
    public void classPathEntryWithIgnores() throws Exception {
        writeClassPath();
        assertClasses(concat("classpath", "-path=" + path("src"), "-ignores=Helper", "and", "include", "-all"),
                "App.Base", "App.util.Util");
    }

    private static String[] with(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
