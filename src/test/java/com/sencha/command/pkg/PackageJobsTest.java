/*
 * Runs package, repository and web jobs through the command dispatcher and checks their effects on
 * disk and in the log. A handler on the root logger collects each trimmed log message, and
 * assertLogged matches whole messages against that list. Before each test _local is set to a
 * "local" folder under the temp root, and run puts "-repository-dir" with that path in front of
 * every command line. Some tests call SenchaRunner instead so that state has to survive from one
 * run to the next. The remote test starts the web server as a separate Java process and must stop
 * it in a finally block.
 */
package com.sencha.command.pkg;

import com.sencha.command.Sencha;
import com.sencha.command.SenchaRunner;
import com.sencha.command.TempHome;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Signature;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.PkgFixture;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StreamUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The package, repository and cert jobs as the program runs them (in-process), on a local
 * repository in a temp folder that the program creates on first use. Signed packages come from
 * a second repository owned by "alice"; as a remote it is that repository's pkgs folder, served
 * by the program's own web server on a free loopback port.
 */
public class PackageJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    private final List<String> _log = new ArrayList<>();

    /**
     * Collects every root-logger message, trimmed, so that assertLogged can look for exact lines.
     */
    private final Handler _handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            _log.add(record.getMessage().trim());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private File _local;

    @Before
    public void attachLog() throws Exception {
        // The handler is added before each test and removed after it, so messages from one test do
        // not build up in the shared root logger across tests.
        SenchaLogManager.getRootLogger().addHandler(_handler);
        // _local does not exist yet; the first job that touches it creates the repository, which
        // localJobs checks through cert.json and private-key.json.
        _local = new File(tmp.getRoot(), "local");
    }

    @After
    public void detachLog() {
        SenchaLogManager.getRootLogger().removeHandler(_handler);
    }

    /**
     * add (a package signed by its creator's repository), list, sign, remove; an unsigned package
     * of another creator and a package whose certificate carries no signature are refused.
     */
    @Test
    public void localJobs() throws Exception {
        LocalRepository alice = PkgFixture.publisher(tmp, "alice", "foo");
        File foo = new File(alice.getPackagesDir(), "foo/1.0.0/foo.pkg");

        run("package", "add", foo.getPath());
        assertTrue(new File(_local, "pkgs/cert.json").exists());
        assertTrue(new File(_local, ".sencha/repo/private-key.json").exists());
        File stored = new File(_local, "pkgs/foo/1.0.0/foo.pkg");
        assertTrue(stored.exists());

        run("package", "list", ".");
        assertLogged("Package foo", "1.0.0", "1 package(s)");

        // Signing appends a second signature after the creator's, so index 1 must hold the local
        // repository's own signing certificate.
        run("package", "sign", "foo");
        List<Signature> sigs = Model.Package.load(stored).getSignatures();
        assertEquals(2, sigs.size());
        assertEquals(new LocalRepository(_local, null).getSigningCertificate().getId(), sigs.get(1).getId());

        // Removal must delete both the package folder and its entry in catalog.json.
        run("package", "remove", "foo");
        assertFalse(new File(_local, "pkgs/foo").exists());
        assertFalse(FileUtil.readFile(new File(_local, "pkgs/catalog.json")).contains("\"foo\""));

        // A package from "mallory" with no signature is refused, in contrast to
        // repositoryInitNamesTheOwner, where an unsigned package from the owner is accepted.
        expectError("Cannot add unsigned package", "package", "add",
                PkgFixture.makePkg(tmp, "bar", "mallory", false).getPath());

        File unsignedCert = tmp.newFile("forged.pkg");
        FileUtil.copy(foo, unsignedCert);
        // The (?s) flag lets .* run across line breaks, and because it is greedy it runs to the
        // last ']' in the text, so the whole signatures array becomes empty.
        final String cert = ZipUtil.readEntry(unsignedCert, ".sencha/package/cert.json")
                .replaceAll("(?s)\"signatures\"\\s*:\\s*\\[.*\\]", "\"signatures\": []");
        // Every entry except cert.json is copied back unchanged; finish then adds the emptied
        // cert.json, so the archive keeps the same contents apart from that one entry.
        ZipUtil.update(unsignedCert, new ZipUtil.Updater() {
            public void onEntry(ZipUtil.EntryWriter writer) {
                if (!writer.getName().equals(".sencha/package/cert.json")) {
                    writer.replace(StreamUtil.readAllData(writer.getEntityStream()));
                }
            }

            public void finish(ZipUtil.EntryWriter writer) {
                writer.append(".sencha/package/cert.json", cert);
            }
        });
        expectError("Invalid package certificate", "package", "add", unsignedCert.getPath());
        // foo was removed earlier, so its folder staying absent shows that the refused add stored
        // nothing.
        assertFalse(new File(_local, "pkgs/foo").exists());
    }

    /**
     * repository add/list, then list, get, extract and install from the remote; a name no
     * repository has and a malformed address are reported.
     */
    @Test
    public void remoteJobsOverLoopback() throws Exception {
        LocalRepository alice = PkgFixture.publisher(tmp, "alice", "foo", "bar");
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again before the
        // web server process starts on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process web = startWeb(port, alice.getPackagesDir());
        // The install target is under the user folder, so the finally block deletes it whether or
        // not the test passes.
        File installed = Locator.getUserDir("extensions", "bar");
        try {
            String address = "http://127.0.0.1:" + port + "/";
            // The address ends in "/" so that paths such as catalog.json resolve under the served
            // pkgs folder.
            run("repository", "add", "-name", "r2", "-address", address);
            run("repository", "list");
            assertLogged("r2 - " + address);

            run("package", "list");
            // Without a remote name, list also covers the r2 remote, so both of alice's packages
            // appear; each string here must equal one whole logged message.
            assertLogged("Package foo", "Package bar", "*1.0.0*");
            run("package", "list", "r2");
            assertLogged("Listing of r2 catalog");

            run("package", "get", "foo");
            File got = new File(_local, "pkgs/foo/1.0.0/foo.pkg");
            assertTrue(got.exists());
            // The downloaded file has to pass the local repository's signature check.
            new LocalRepository(_local, null).verifySignedPackage(got);

            run("package", "extract", "-todir", tmp.getRoot() + "/d", "foo");
            assertEquals("Ext.define('Foo', {});", FileUtil.readFile(new File(tmp.getRoot(), "d/foo/src/Foo.js")));

            // Install must both unpack the package into the extensions folder and keep a copy
            // under pkgs.
            run("package", "install", "bar");
            assertTrue(new File(installed, "src/Foo.js").exists());
            assertTrue(new File(_local, "pkgs/bar/1.0.0/bar.pkg").exists());

            run("package", "get", "nosuch");
            assertLogged("No package found matching \"nosuch\"");
            assertFalse(new File(_local, "pkgs/nosuch").exists());

            expectError("no protocol", "repository", "add", "-name", "r3", "-address", "127.0.0.1:" + port);
            assertFalse(new File(_local, ".sencha/repo/remotes/r3").exists());
        } finally {
            FileUtil.delete(installed);
            try {
                // Stop is sent from a separate run on the same port; waitFor then gives the server
                // process up to 30 seconds to exit before it is killed and the test fails.
                SenchaRunner.run(tmp.getRoot(), 0, "web", "-port", "" + port, "stop");
            } finally {
                if (!web.waitFor(30, TimeUnit.SECONDS)) {
                    web.destroyForcibly();
                    fail("web server did not stop");
                }
            }
        }
    }

    /**
     * repository init names the owner, whose unsigned packages the repository then adds.
     */
    @Test
    public void repositoryInitNamesTheOwner() throws Exception {
        // init makes a signing certificate named after the owner, so that owner's packages do not
        // need a signature of their own.
        run("package", "repository", "init", "-name", "alice", "-email", "alice@example.com");
        assertEquals("alice", new LocalRepository(_local, null).getSigningCertificate().getName());

        run("package", "add", PkgFixture.makePkg(tmp, "foo", "alice", false).getPath());
        assertTrue(new File(_local, "pkgs/foo/1.0.0/foo.pkg").exists());
    }

    /**
     * By default the repository is in the user's folder and lasts between runs.
     */
    @Test
    public void defaultRepositoryLastsBetweenRuns() throws Exception {
        LocalRepository alice = PkgFixture.publisher(tmp, "alice", "foo");
        File foo = new File(alice.getPackagesDir(), "foo/1.0.0/foo.pkg");
        // SenchaRunner runs without -repository-dir, so the add and the list share the default
        // repository in the user folder "repo" and the package has to survive from one run to the
        // next.
        SenchaRunner.run(tmp.getRoot(), 0, "package", "add", foo.getPath());
        String out = SenchaRunner.run(tmp.getRoot(), 0, "package", "list");
        assertTrue(out, out.contains("Package foo"));
        assertTrue(Locator.getUserDir("repo", "pkgs/foo/1.0.0/foo.pkg").exists());
    }

    /**
     * An installed extension package lasts, and its command runs in the next run.
     */
    @Test
    public void installedExtensionRunsInTheNextRun() throws Exception {
        LocalRepository alice = PkgFixture.publisher(tmp, "alice", "greet");
        // alice's base folder serves as the repository here, and the "greet" command is expected
        // to work in a fresh run afterwards.
        SenchaRunner.run(tmp.getRoot(), 0, "-repository-dir", alice.getBaseDir().getPath(), "package", "install",
                "greet");
        String out = SenchaRunner.run(tmp.getRoot(), 0, "greet");
        assertTrue(out, out.contains("Hello from greet"));
    }

    /**
     * list shows each package once with its versions and counts packages; an unknown remote is
     * reported and the rest listed.
     */
    @Test
    public void listShowsEachPackageOnce() throws Exception {
        // Here _local is alice's own repository, so run lists her packages directly.
        _local = PkgFixture.publisher(tmp, "alice", "foo", "bar").getBaseDir();
        File v2 = new File(_local, "pkgs/foo/1.0.1");
        // A copy of foo with the version raised in package.json gives foo two versions, which list
        // must show on one line while still counting two packages, foo and bar.
        FileUtil.copy(new File(_local, "pkgs/foo/1.0.0"), v2);
        FileUtil.writeFile(new File(v2, "package.json"),
                FileUtil.readFile(new File(v2, "package.json")).replace("1.0.0", "1.0.1"));

        // The unknown remote "nosuch" comes first, so the listing of "." after it shows that the
        // error does not stop the command.
        run("package", "list", "nosuch", ".");
        assertLogged("No such remote as nosuch", "1.0.0, 1.0.1", "2 package(s)");
    }

    /**
     * Starts the program's web server as its own program serving dir on the port, and waits until
     * it answers.
     */
    private Process startWeb(int port, File dir) throws Exception {
        // Starts a new JVM from java.home with this test's classpath, runs the Sencha main class
        // in tmp's root, and sends all output to web.log so a failed start can be reported.
        Process web = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Sencha.class.getName(), "web", "-port", "" + port, "start",
                "-map", dir.getPath()).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(tmp.newFile("web.log")).start();
        URL catalog = new URL("http://127.0.0.1:" + port + "/catalog.json");
        // Polls catalog.json up to 300 times, 100 ms apart, which is about 30 seconds, and stops
        // early if the process has exited.
        for (int i = 0; i < 300 && web.isAlive(); ++i) {
            try {
                catalog.openStream().close();
                return web;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        web.destroyForcibly();
        throw new AssertionError("web server did not start: " + FileUtil.readFile(new File(tmp.getRoot(), "web.log")));
    }

    private void run(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "-repository-dir";
        all[1] = _local.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        // The command line always starts with the repository folder, so each dispatch in a test
        // uses the same repository.
        new Sencha().dispatch(all);
    }

    private void expectError(String message, String... args) {
        try {
            run(args);
            fail("accepted: " + String.join(" ", args));
        } catch (RuntimeException expected) {
            // String.valueOf turns a null message into "null", so a null message fails the
            // assertion instead of throwing a NullPointerException.
            assertTrue(expected.toString(), String.valueOf(expected.getMessage()).contains(message));
        }
    }

    private void assertLogged(String... lines) {
        for (String line : lines) {
            // List.contains compares whole elements, so a line must equal a logged message
            // exactly; a substring does not match.
            assertTrue(line + " not in " + _log, _log.contains(line));
        }
    }
}
