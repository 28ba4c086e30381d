/*
 * Runs the command line as a separate Java process for each test, through SenchaRunner.run, with a
 * new temporary folder as its working directory, and checks what it printed and its exit status.
 * Each run is a new process, so no setting or property carries from one run to the next;
 * properties reach a later command only when both are chained in one command line with "then" or
 * "and". The output string is passed as the assertion message throughout, so a failure shows
 * everything the program printed.
 */
package com.sencha.command;

import static com.sencha.command.SenchaRunner.run;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The root rules as the program's start applies them, each run as its own program (Sencha.main) in a folder
 * the test makes.
 */
public class SenchaTest {
    /**
     * A new folder is made before each test and deleted after it, so the build.xml and workspace
     * files written here never meet another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpListsTheRootCommandsAndAGroup() throws Exception {
        String root = run(tmp.getRoot(), 0, "help");
        // "-cwd" is a switch, not a command, yet it must still appear in the root help.
        for (String name : new String[] {"compile", "generate", "package", "ant", "which", "-cwd"}) {
            assertTrue(root, root.contains(name));
        }
        String compile = run(tmp.getRoot(), 0, "help", "compile");
        assertTrue(compile, compile.contains("concatenate") && compile.contains("metadata"));
    }

    @Test
    public void configPropertiesReachLaterCommandsAndTimeIsShown() throws Exception {
        // The property set by "config" is seen by "diag show" only because "then" runs both in the
        // same process; "(?s)" lets ".*" cross line ends, and the time must look like "0:00:12",
        // with any number of hours but two digits each for minutes and seconds.
        String out = run(tmp.getRoot(), 0, "-time", "config", "-prop", "some.test.prop=xyz", "then", "diag", "show");
        assertTrue(out, out.matches("(?s).*some\\.test\\.prop : xyz.*"));
        assertTrue(out, out.matches("(?s).*\\*\\*\\* Time \\d+:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void messagesWithQuotesAndBracesAreLoggedAsWritten() throws Exception {
        String out = run(tmp.getRoot(), 0, "-plain", "config", "-prop", "q.a=it's", "-prop", "q.b=x{y}z",
            "and", "diag", "show-props", "-custom");
        // The apostrophe and the braces must come out unchanged in the printed property values.
        assertTrue(out, out.contains("q.a : it's") && out.contains("q.b : x{y}z"));

        // In Ant "$$" stands for a single "$", so the echo prints the literal text
        // "${my.greeting}" instead of expanding a property.
        Files.write(new File(tmp.getRoot(), "build.xml").toPath(), ("<project default='go'><target name='go'>"
            + "<echo>json={a:1} it's $${my.greeting}</echo></target></project>").getBytes());
        out = run(tmp.getRoot(), 0, "ant", "go");
        assertTrue(out, out.contains("[echo] json={a:1} it's ${my.greeting}"));
    }

    @Test
    public void cwdReloadsTheEnvironmentFromAnotherFolder() throws Exception {
        File ws = tmp.newFolder("ws");
        // A folder holding .sencha/workspace/sencha.cfg and workspace.json is what the test treats
        // as a workspace.
        new File(ws, ".sencha/workspace").mkdirs();
        Files.write(new File(ws, ".sencha/workspace/sencha.cfg").toPath(), "workspace.marker=here\n".getBytes());
        Files.write(new File(ws, "workspace.json").toPath(), "{}".getBytes());

        // Started in an unrelated folder, the program only sees workspace.marker if "-cwd" makes
        // it load the environment from ws.
        String out = run(tmp.newFolder("elsewhere"), 0, "-cwd", ws.getPath(), "diag", "show");
        assertTrue(out, out.contains("workspace.marker : here"));
        assertTrue(out, out.contains("workspace.dir"));
    }

    @Test
    public void whichPrintsTheBaseFolderAndWritesItAsAProperty() throws Exception {
        File props = new File(tmp.getRoot(), "which.properties");
        String out = run(tmp.getRoot(), 0, "which", "-output", props.getPath());
        String line = new String(Files.readAllBytes(props.toPath())).trim();
        assertTrue(line, line.startsWith("cmd.dir="));
        String dir = line.substring("cmd.dir=".length());
        // The folder printed on its own line must be the same one written to the properties file.
        assertTrue(out, out.contains("\n" + dir + "\n"));
        assertTrue(dir, new File(dir, "sencha.cfg").isFile());
    }

    @Test
    public void anUnknownCommandEndsWithTheCodesError() throws Exception {
        // The program exits with 321, but the shell sees only its low byte: 321 & 0xff = 65, which
        // SenchaRunner compares.
        String out = run(tmp.getRoot(), 321, "no-such-command");
        assertTrue(out, out.contains("No such property : 'no-such-command'"));
    }
}
