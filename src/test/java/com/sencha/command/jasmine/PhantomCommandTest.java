/*
 * Runs a script through the "phantom" command twice, once to pass and once to fail. The script
 * drops system.args[0], writes the rest of its arguments after the first into the file named by
 * the first, logs how many arguments it got, and exits 3 once there are more than three. Passing
 * out, a and b gives three arguments, so the exit code is 0 and the file holds "a b".
 */
package com.sencha.command.jasmine;

import com.sencha.command.Sencha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * "sencha phantom -script x.js a b": the script gets its arguments (system.args), writes with fs and ends
 * with phantom.exit; a non-zero exit fails the command with the script's output.
 */
public class PhantomCommandTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void runsTheScriptWithItsArgumentsAndFailsOnItsExitCode() throws Exception {
        File out = new File(_tmp.getRoot(), "args.txt");
        File script = new File(_tmp.getRoot(), "x.js");
        Files.write(script.toPath(), ("var system = require('system'), fs = require('fs');\n"
            + "var args = system.args.slice(1);\n"
            + "fs.write(args[0], args.slice(1).join(' '), 'w');\n"
            + "console.log('got ' + args.length);\n"
            + "phantom.exit(args.length > 3 ? 3 : 0);\n").getBytes(StandardCharsets.UTF_8));

        new Sencha(false).dispatch(new String[] {"phantom", "-script", script.getPath(), out.getPath(), "a", "b"});
        assertEquals("a b", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        try {
            // Adding c makes four arguments, so the script logs "got 4" and exits with 3.
            new Sencha(false).dispatch(new String[] {"phantom", "-script", script.getPath(), out.getPath(), "a", "b", "c"});
            fail("exit code 3 must fail the command");
        } catch (RuntimeException ex) {
            // The message has to carry both the exit code and the script's console output for this
            // check to pass.
            assertTrue(ex.getMessage(), ex.getMessage().contains(": 3") && ex.getMessage().contains("got 4"));
        }
    }
}
