package com.sencha.command.app;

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
 * "sencha app resolve -uri page -output-file f -mode Filenames": the page is loaded (resolver.js in the
 * browser stand-in) and the files it loaded are written in load order.
 */
public class AppResolveTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void writesTheFilesThePageLoadsInOrder() throws Exception {
        File app = _tmp.newFolder("app");
        write(app, ".sencha/app/sencha.cfg", "app.name=MyApp\n");
        write(app, "app.json", "{\"name\": \"MyApp\"}");
        write(app, "app/Main.js", "var loaded = (window.loaded || 0) + 1;\n");
        write(app, "app/view/List.js", "console.log('list');\n");
        File page = write(app, "index.html", "<html><head><script src=\"app/Main.js\"></script>"
            + "<script src=\"app/view/List.js\"></script></head><body></body></html>");
        File out = new File(app, "deps.txt");

        resolve(app, page, out);
        String deps = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals("app/Main.js\napp/view/List.js", deps.trim().replace("\r\n", "\n"));

        try {
            resolve(app, new File(app, "missing.html"), out);
            fail("a page that does not load must fail");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Failed capturing dynamic dependencies"));
        }
    }

    private void resolve(File app, File page, File out) {
        new Sencha(false).dispatch(new String[] {"-cwd=" + app.getPath(), "app", "resolve", "-uri", page.getPath(),
            "-output-file", out.getPath(), "-mode", "Filenames"});
    }

    private File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
