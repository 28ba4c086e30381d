/*
 * Runs the three theme commands in-process against files written to a temp folder. The slice tests
 * use a synthetic capture, an image plus a JSON widget manifest, and check the size of each GIF
 * sprite, and in one case the colour of a single pixel. The generate test writes a CSS file,
 * generates theme.html, then runs capture on that page and reads the measured widget back through
 * Slicer.loadManifest. writeCapture is public and static, so it can build the same capture in any
 * folder.
 */
package com.sencha.command.theme;

import com.sencha.command.Sencha;
import com.sencha.tools.slicer.Slicer;
import com.sencha.tools.slicer.data.Widget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The theme jobs: slice (a PNG and widget manifest cut into GIF sprites), generate (the theme page) and
 * capture (the page rendered and measured by screenshot-runner.js in the browser stand-in). Build with a theme
 * name runs in the app's jobs (AppBuildJobsTest).
 */
public class ThemeCommandsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void sliceCutsEachWidgetIntoCornerSideAndBackgroundSprites() throws Exception {
        // The button takes up 64 x 28 pixels with a frame width of 4, so the content height is 28
        // - 2 * 4 = 20, the height the sprite sizes below are based on.
        File[] capture = writeCapture(_tmp.getRoot());
        File png = capture[0], data = capture[1];
        File out = new File(_tmp.getRoot(), "out");

        sencha("theme", "slice", "-image-file", png.getPath(), "-data-file", data.getPath(), "-output-path", out.getPath());
        // corners: two 4-pixel top/bottom pieces and four corners stacked; sides: left and right strips of the
        // 20-pixel content height stretched by 800; background: a 1-pixel column stretched both ways
        assertSize(new File(out, "btn/btn-default-corners.gif"), 4, 24);
        // Two 4-pixel side strips make a width of 8, and the 20-pixel content height plus 800
        // makes 820.
        assertSize(new File(out, "btn/btn-default-sides.gif"), 8, 820);
        assertSize(new File(out, "btn/btn-default-bg.gif"), 15, 820);
    }

    @Test
    public void sliceReducesASpriteOfManyColoursToAPalette() throws Exception {
        // a left-to-right gradient 300 pixels wide with a colour of its own in each column
        BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 20; y++) {
                // Shift binds tighter than OR, so each pixel is 0xFF000000 | (x << 8); for x = 299
                // that is 0x12B00, which spills into the red byte as red 1 and green 0x2B. 300
                // distinct colours are more than the 256 a GIF palette can hold.
                image.setRGB(10 + x, 10 + y, 0xFF000000 | x << 8);
            }
        }
        ImageIO.write(image, "png", new File(path("wide.png")));
        File data = write("wide.json", "[{\"box\": {\"x\": 10, \"y\": 10, \"width\": 300, \"height\": 20, \"right\": 310,"
            + " \"bottom\": 30}, \"gradient\": true, \"gradientDirection\": \"right\", \"borders\": {}, \"radius\": {},"
            + " \"offsets\": {}, \"config\": {\"folder\": \"panel\", \"filename\": \"panel-header\"}}]");

        sencha("theme", "slice", "-image-file", path("wide.png"), "-data-file", data.getPath(), "-output-path", path("out"));
        File bg = new File(path("out/panel/panel-header-bg.gif"));
        assertSize(bg, 1100, 1);
        // Column 299 is the last one of the gradient; the slice has to keep its exact colour
        // 0x012B00 even after the sprite is cut down to a palette.
        assertEquals(0x012B00, ImageIO.read(bg).getRGB(299, 0) & 0xFFFFFF);
    }

    @Test
    public void generateMakesThePageThatCaptureRendersAndMeasures() throws Exception {
        File gen = new File(_tmp.getRoot(), "gen");
        write("css/theme.css", ".x-btn { border: 1px solid #888; border-radius: 3px; background: linear-gradient(to right, #fff, #ccc); }\n");
        sencha("-cwd=" + _tmp.getRoot(), "theme", "generate", "-path", gen.getPath(), "-sdk-path", path("sdk"),
            "-css-path", path("css/theme.css"));
        String html = new String(Files.readAllBytes(new File(gen, "theme.html").toPath()), StandardCharsets.UTF_8);
        // Both references are relative to the gen folder, which is why they start with "../".
        assertTrue(html, html.contains("href=\"../css/theme.css\"") && html.contains("src=\"../sdk/ext-all.js\""));

        sencha("-cwd=" + _tmp.getRoot(), "theme", "capture", "-page", path("gen/theme.html"), "-image-file", path("cap/theme.png"),
            "-data-file", path("cap/theme.json"));
        BufferedImage image = ImageIO.read(new File(path("cap/theme.png")));
        // Checks that the capture is at least 3000 x 3000, the same canvas size that writeCapture
        // and the gradient test use.
        assertTrue(image.getWidth() >= 3000 && image.getHeight() >= 3000);
        Widget button = new Slicer().loadManifest(path("cap/theme.json")).widgets.get(0);
        assertEquals("x-btn", button.baseCls);
        assertEquals("btn", button.config.folder);
        assertEquals(10, button.box.x);
        assertEquals(button.box.x + button.box.width, button.box.right);
        // The 1px border and 3px radius in the CSS show up here as borders.top 1, radius.br 3 and
        // frameWidth 3, and "to right" shows up as gradientDirection "right".
        assertEquals(1, button.borders.top);
        assertEquals(3, button.radius.br);
        assertEquals(3, button.frameWidth);
        assertTrue(button.gradient);
        assertEquals("right", button.gradientDirection);

        try {
            // missing.html was never written, so the page cannot load and capture has to fail with
            // exit code 1.
            sencha("-cwd=" + _tmp.getRoot(), "theme", "capture", "-page", path("missing.html"), "-image-file", path("x.png"));
            fail("a page that does not load must fail");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("exited with code 1"));
        }
    }

    /**
     * Writes a capture as "theme capture" leaves it in dir: capture.png, with a 64 x 28 button at 10,10 (border 2,
     * radius 4, top-down gradient) and the rest empty, and its widget manifest capture.json.
     */
    public static File[] writeCapture(File dir) throws Exception {
        BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The gradient runs from y 10 to y 38, the top and bottom of the button, which matches the
        // "bottom" direction in the manifest.
        g.setPaint(new GradientPaint(0, 10, Color.WHITE, 0, 38, Color.BLUE));
        // An arc of 8 gives the corner radius of 4 written in the manifest.
        g.fillRoundRect(10, 10, 64, 28, 8, 8);
        g.setColor(Color.DARK_GRAY);
        // drawRoundRect covers one pixel more than its width and height, so 63 x 27 outlines the
        // same 64 x 28 area that the fill covered.
        g.drawRoundRect(10, 10, 63, 27, 8, 8);
        g.dispose();
        File png = new File(dir, "capture.png");
        ImageIO.write(image, "png", png);
        File data = new File(dir, "capture.json");
        Files.write(data.toPath(), ("[{\"box\": {\"x\": 10, \"y\": 10, \"width\": 64, \"height\": 28,"
            + " \"right\": 74, \"bottom\": 38}, \"gradient\": true, \"gradientDirection\": \"bottom\", \"frameWidth\": 4,"
            + " \"borders\": {\"top\": 2, \"left\": 2, \"right\": 2, \"bottom\": 2}, \"radius\": {\"tl\": 4, \"tr\": 4,"
            + " \"bl\": 4, \"br\": 4}, \"offsets\": {\"top\": 0, \"left\": 0, \"right\": 0, \"bottom\": 0},"
            + " \"config\": {\"folder\": \"btn\", \"filename\": \"btn-default\"}, \"baseCls\": \"x-btn\"}]")
            .getBytes(StandardCharsets.UTF_8));
        return new File[] {png, data};
    }

    private static void sencha(String... args) {
        new Sencha(false).dispatch(args);
    }

    private static void assertSize(File gif, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(gif);
        // Width and height are compared as one "w x h" string, so a failure shows both numbers
        // together, labelled with the file name.
        assertEquals(gif.getName(), width + " x " + height, image.getWidth() + " x " + image.getHeight());
    }

    private String path(String relative) {
        return new File(_tmp.getRoot(), relative).getPath();
    }

    private File write(String path, String text) throws Exception {
        File f = new File(_tmp.getRoot(), path);
        // Creates parent folders such as css before writing, since the temp folder starts empty.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
