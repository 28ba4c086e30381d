/*
 * Builds a small command tree and dispatches argument lists through it to test option parsing,
 * prefix matching, required options, execute parameter binding, and/then chaining. The tree also
 * covers argument files, commands added by the extension hook, and markdown help. Commands record
 * what ran in the static LOG, which is cleared before each test. Root keeps the last Build it
 * created, so tests can read the options that were set on it.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExDuplicate;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Drives the cli framework through small command trees: options, parameter binding, chaining,
 * argument files, extension hooks and help.
 */
public class CliTest {
    /**
     * Static because the framework creates the command instances; each test reads from it what
     * executed and in which order.
     */
    static final List<String> LOG = new ArrayList<>();

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Before
    public void clearLog() {
        LOG.clear();
    }

    /**
     * Each createXxx method adds a subcommand named by its suffix, so "build" reaches createBuild;
     * last keeps the most recent Build for the tests to inspect.
     */
    public static class Root extends Commands {
        Build last;

        public Root() { setCommandName("sencha"); }

        public Build createBuild() { return last = new Build(); }
        public Bundle createBundle() { return new Bundle(); }
        public Rebuild createRebuild() { return new Rebuild(); }
        public Sub createSub() { return new Sub(); }
        public HelpCommand createHelp() { return new HelpCommand(); }

        /**
         * For the root, whose full name is "sencha", this adds extra; for any other group, here
         * sub, it adds custom through a factory.
         */
        @Override
        protected void extendCommands(Commands commands) {
            if ("sencha".equals(commands.getCommandName(true))) {
                commands.addCommand("extra", Extra.class);
            } else {
                commands.addCommands(new CommandFactory("custom") {
                    { setDocs("Custom step"); }
                    // Attaching under the factory's name gives the step the full name
                    // sencha.sub.custom, which Step logs.
                    public AbstractCommand create(Commands parent) {
                        return new Step().attach(parent, getName());
                    }
                    public Class getType() { return Step.class; }
                });
            }
        }
    }

    @Doc("Sub group")
    public static class Sub extends Commands {
        public Step createOne() { return new Step(); }
        public Step createTwo() { return new Step(); }
    }

    public static class Step extends Command {
        public void execute() { LOG.add(getCommandName(true)); }
    }

    @Doc("Extra command")
    public static class Extra extends Command {
        @Override
        public void execute() {
            // Logs whether a Root ancestor exists and what the Sub ancestor is; run straight from
            // the root this gives "extra true null".
            LOG.add("extra " + (getParent(Root.class) != null) + " " + getParent(Sub.class));
        }
    }

    /**
     * Has no execute method, so dispatching bundle throws ExNotFound.
     */
    public static class Bundle extends Command { }

    /**
     * Inherits Build's options, but its own execute() with no parameters runs instead of Build's.
     */
    public static class Rebuild extends Build {
        @Override
        public void execute() { LOG.add("rebuild"); }
    }

    @Doc("Builds")
    public static class Build extends Command {
        String _name, _req;
        int _count, _color;
        boolean _flag, _other = true;
        final List<String> _defines = new ArrayList<>();

        public String getName() { return _name; }
        public void setName(String v) { _name = v; }
        public String getReq() { return _req; }
        @Required @Doc("needed")
        public void setReq(String v) { _req = v; }
        public int getCount() { return _count; }
        public void setCount(int v) { _count = v; }
        public int getColor() { return _color; }
        public void setColor(int v) { _color = v; }
        public boolean getFlag() { return _flag; }
        public void setFlag(boolean v) { _flag = v; }
        public boolean getOther() { return _other; }
        public void setOther(boolean v) { _other = v; }

        /**
         * Runs before normal option handling; returning true consumes the argument, so -Dx=1 never
         * reaches the option lookup.
         */
        @Override
        protected boolean processConfigParam(Arguments args, String arg) {
            if (arg.startsWith("-D")) {
                _defines.add(arg.substring(2));
                return true;
            }
            return super.processConfigParam(args, arg);
        }

        /**
         * name takes the first positional argument or else the -name option, level takes the next
         * one or defaults to 7, and rest collects whatever remains.
         */
        public void execute(@Configures("name") String name, @Default("7") int level,
                            String... rest) {
            LOG.add("build " + name + " " + level + " " + Arrays.asList(rest));
        }
    }

    /**
     * Returns null if no Build was created, for example when only sub commands ran.
     */
    private Build build(String... args) {
        Root root = new Root();
        root.dispatch(args);
        return root.last;
    }

    @Test
    public void optionForms() {
        // Shows the -x value, --x value, -x=value and +x forms; +flag sets true while a bare
        // -other toggles true to false.
        Build b = build("build", "-req", "r", "--count", "3", "-color=5", "+flag", "-other");
        assertEquals(3, b._count);
        assertEquals(5, b._color);
        assertTrue(b._flag);
        assertFalse("a bare boolean toggles", b._other);

        b = build("build", "-req=r", "-flag", "-flag", "-other", "true", "-count=1", "-count", "2");
        assertFalse("toggled twice", b._flag);
        assertTrue("explicit value is taken", b._other);
        assertEquals("the last value wins", 2, b._count);

        b = build("build", "-req", "r", "-flag", "false", "+other", "-Dx=1", "-Dy=2");
        assertFalse(b._flag);
        assertTrue(b._other);
        assertEquals("processConfigParam consumes -D", Arrays.asList("x=1", "y=2"), b._defines);
    }

    @Test
    public void prefixesAndUnknownNames() {
        // Unique prefixes resolve: bui to build, -re to req, -cou to count, -col to color.
        Build b = build("bui", "-re", "r", "-cou", "4", "-col", "6");
        assertEquals("r", b._req);
        assertEquals(4, b._count);
        assertEquals(6, b._color);

        // -co matches both count and color, and bu matches both build and bundle, so both throw
        // ExDuplicate.
        assertThrows(ExDuplicate.class, () -> build("build", "-req", "r", "-co", "1"));
        assertThrows(ExNotFound.class, () -> build("build", "-req", "r", "-nope", "1"));
        assertThrows(ExDuplicate.class, () -> build("bu", "-req", "r"));
        assertThrows(ExNotFound.class, () -> build("zzz"));
    }

    @Test
    public void requiredAndExecuteChoice() {
        // The required check fails before execute is called, and its message names req with its
        // @Doc text.
        ExState ex = assertThrows(ExState.class, () -> build("build", "x"));
        assertTrue(ex.getMessage(), ex.getMessage().contains("req (needed)"));
        assertTrue(LOG.isEmpty());

        assertThrows("nothing to execute", ExNotFound.class, () -> build("bundle"));

        build("rebuild", "-req", "r");
        assertEquals("the subclass's own execute runs", Arrays.asList("rebuild"), LOG);
    }

    @Test
    public void parameterBinding() {
        // a goes to name, 5 to level, and x and y to rest.
        Build b = build("build", "-req", "r", "a", "5", "x", "y");
        assertEquals("an explicit @Configures value is set into the property", "a", b._name);

        build("build", "-req", "r", "-name", "q");
        // -name sets q, but the positional b takes the name parameter instead.
        build("build", "-req", "r", "-name", "q", "b");
        assertEquals(Arrays.asList("build a 5 [x, y]", "build q 7 []", "build b 7 []"), LOG);

        // "notanumber" cannot be converted to the int level parameter.
        assertThrows(RuntimeException.class, () -> build("build", "-req", "r", "a", "notanumber"));
    }

    @Test
    public void andThenChaining() {
        // "and" runs a sibling in the same group (sub two, another build), while "then" goes back
        // to the root, so build is resolved there.
        build("sub", "one", "and", "two", "then", "build", "-req", "r", "x",
              "and", "build", "-req", "r", "y");
        assertEquals(Arrays.asList("sencha.sub.one", "sencha.sub.two",
                                   "build x 7 []", "build y 7 []"), LOG);
    }

    @Test
    public void argumentFile() throws Exception {
        File file = _tmp.newFile("args.txt");
        Files.write(file.toPath(), Arrays.asList("-req", "r", "# a comment", "  a  ", "3", "##x"),
                    StandardCharsets.UTF_8);

        Root root = new Root();
        // The file's lines become arguments: "# a comment" is skipped, "  a  " is trimmed to a,
        // and "##x" becomes "#x"; z follows them, giving level 3 and rest [#x, z].
        root.dispatch(new Arguments("build", "@" + file.getPath(), "z"));
        assertEquals(Arrays.asList("build a 3 [#x, z]"), LOG);
    }

    @Test
    public void extensionHooks() {
        // Runs the root's hook-added extra, the factory-added custom under sub, and a reflected
        // sub command, in that order.
        build("extra", "then", "sub", "custom", "then", "sub", "one");
        assertEquals(Arrays.asList("extra true null", "sencha.sub.custom", "sencha.sub.one"), LOG);
    }

    @Test
    public void helpListsReflectedAndAddedCommands() throws Exception {
        File out = new File(_tmp.getRoot(), "help.md");
        // The root help lists reflected commands with their @Doc text and the hook-added extra,
        // and puts the Sub group under Categories.
        build("help", "-markdown", "-outputfile", out.getPath());
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("* `build` - Builds"));
        assertTrue(text, text.contains("* `extra` - Extra command"));
        assertTrue(text, text.contains("## Categories\n  * `sub` - Sub group"));

        // Help for sub lists the factory-added custom with the text given through setDocs.
        build("help", "-markdown", "-outputfile", out.getPath(), "sub");
        text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("# sencha sub"));
        assertTrue(text, text.contains("* `custom` - Custom step"));
    }
}
