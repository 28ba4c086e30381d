package com.sencha.util;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

/**
 * Utilities for dealing with {@link BufferedImage} objects.
 *
 */
public class ImageUtil {

    /**
     * Loads a {@link BufferedImage} from the given {@link File}.
     *
     * @param file the file to load from
     * @return the loaded image
     */
    public static BufferedImage load(File file) {
        // ImageIO.read returns null, rather than throwing, when no installed reader recognises the
        // format, so callers can get null back. Only I/O failures become ExFile.
        try {
            return ImageIO.read(file);
        }
        catch (IOException ex) {
            throw new ExFile(ex, "Failed to load image : {0}", file).raise();
        }
    }

    /**
     * Loads a {@link BufferedImage} from the given file path.
     *
     * @param file The path of the file to load.
     * @return The loaded image.
     */
    public static BufferedImage load(String file) {
        return load(new File(file));
    }

    /**
     * Saves the given image to the specified file path.
     *
     * @param image The image to save.
     * @param file The path to save the image to.  The file type is determined by the extension.
     */
    public static void save(BufferedImage image, File file) {
        PathUtil.ensurePathExists(file, false);
        if (file.exists()) {
            file.delete();
        }
        try {
            if (!ImageIO.write(image, FileUtil.getExt(file), file)) {
                throw new IOException("No image writer for format: " + FileUtil.getExt(file));
            }
        }
        catch (IOException ex) {
            throw new ExFile(ex, "Failed to save image: {0}", file).raise();
        }
    }

    /**
     * Saves the give image to the specified file.
     *
     * @param image The image to save.
     * @param file The path of the file to save to.
     */
    public static void save(BufferedImage image, String file) {
        save(image, new File(file));
    }

    /**
     * Copies the specified pixel data from one location to another within the same image.
     *
     * @param image The image to copy.
     * @param x The location in the image to copy from.
     * @param y The location in the image to copy from.
     * @param w The width of the pixels to copy.
     * @param h The height of the pixels to copy.
     * @param destX The location in the image to copy to.
     * @param destY The location in the image to copy to.
     * @return The updated image.
     */
    public static BufferedImage copyPix(
            final BufferedImage image,
            final int x,
            final int y,
            final int w,
            final int h,
            final int destX,
            final int destY) {
        // Source and destination are the same image. Overlap is handled by the buffered copy in
        // the overload below.
        return copyPix(image, x, y, w, h, image, destX, destY);
    }

    /**
     * Copies the specified pixel data from one location within a source image to a location to a destination image.
     *
     * @param src The image to copy from.
     * @param x The location in the source image to copy from.
     * @param y The location in the source image to copy from.
     * @param w The width of the pixels to copy.
     * @param h The height of the pixels to copy.
     * @param dest The image to copy to.  The image can be the source image.
     * @param destX The location in the destination image to copy to.
     * @param destY The location in the destination image to copy to.
     * @return The destination image after the copy.
     */
    public static BufferedImage copyPix(final BufferedImage src,
                                        final int x,
                                        final int y,
                                        final int w,
                                        final int h,
                                        final BufferedImage dest,
                                        final int destX,
                                        final int destY) {
        // getRGB copies the region into a new array in default ARGB form with scan size w, so row
        // r starts at index r*w. The whole region is read before setRGB writes, so overlapping
        // rectangles in one image copy the original pixels, and images of different types can be
        // mixed. Both rectangles must lie inside their images or the calls throw.
        final int[] samples = src.getRGB(x, y, w, h, null, 0, w);
        dest.setRGB(destX, destY, w, h, samples, 0, w);
        return dest;
    }

    /**
     * Copies a rectangular section to the same location in the destination image.
     *
     * @param src The image to copy pixels from.
     * @param x The location in the source image to copy from.
     * @param y The location in the source image to copy from.
     * @param w The width of the section to copy.
     * @param h The height of the section to copy.
     * @param dest The destination image.
     *
     * @return The destination image.
     */
    public static BufferedImage copyPix(final BufferedImage src,
                                        final int x,
                                        final int y,
                                        final int w,
                                        final int h,
                                        final BufferedImage dest) {
        // The region always lands at (0, 0) in dest, whatever x and y are.
        return copyPix(src, x, y, w, h, dest, 0, 0);
    }

    /**
     * Flips a rectangular section of the image horizontally about it's
     * vertical center line.
     *
     * @param image The image to flip.
     * @param x The location in the image to copy from.
     * @param y The location in the image to copy from.
     * @param w The width of the section to copy.
     * @param h The height of the section to copy.
     *
     * @return The updated image.
     */
    public static BufferedImage flipHorz(final BufferedImage image,
                                         final int x,
                                         final int y,
                                         final int w,
                                         final int h) {
        // The section is read as one row-major ARGB array with stride w, swapped in memory, then
        // written back in a single call.
        final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
        // Only the first half of each row is walked, so for odd widths the middle column stays
        // put. For w = 5, mid = 2: columns 0 and 4 swap, 1 and 3 swap, and column 2 is untouched.
        final int mid = w / 2;
        int beg;
        int end;
        int pix;

        for (int r = 0; r < h; r++) {
            // beg and end are reset for every row because the inner loop moves them. For w = 5,
            // row 1 spans indexes 5..9.
            beg = (r * w);
            end = beg + w - 1;
            for (int c = 0; c < mid; c++, beg++, end--) {
                pix = pixels[beg];
                //noinspection SuspiciousNameCombination
                pixels[beg] = pixels[end];
                pixels[end] = pix;
            }
        }
        image.setRGB(x, y, w, h, pixels, 0, w);
        return image;
    }

    /**
     * Flips the entire image horizontally.
     *
     * @param image The image to flip.
     * @return The updated image.
     */
    public static BufferedImage flipHorz(BufferedImage image) {
        return flipHorz(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Flips the individual cells within a sprite sheet.
     *
     * @param image The sprite sheet image.
     * @param cols The number columns in the sprite sheet.
     * @param rows The number of rows in the sprite sheet.
     */
    public static void flipSpriteCellsHorz(BufferedImage image, int cols, int rows) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Cell size comes from integer division, and the checks below reject sheets that leave a
        // remainder. Width 250 with 4 columns gives CW = 62, and 62 * 4 = 248 is not 250. Zero
        // cols or rows fail here with ArithmeticException.
        int CW = width / cols;
        int CH = height / rows;

        if (CW * cols != width) {
            throw new ExArg(
                    "Image width {0} does not evenly divide in {1} columns", width, cols).raise();
        }
        if (CH * rows != height) {
            throw new ExArg(
                    "Image height {0} does not evenly divide in {1} rows", height, rows).raise();
        }

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                _logger.debug("Flip sprite cell ({},{})", r, c);
                // Each cell is mirrored in place, so cells keep their positions in the sheet and
                // only their contents flip.
                flipHorz(image, c * CW, r * CH, CW, CH);
            }
        }
    }

    /**
     * Stretches the edge pixels in the corner of an image into a new edge.
     *
     * @param image The image to stretch.
     * @param x The location of the section to stretch.
     * @param y The location of the section to stretch.
     * @param w The width of the stretch region.
     * @param h The height of the stretch region.
     * @param corner The corner to stretch from.
     * @param size The size of the new corner.
     */
    public static void stretch(final BufferedImage image,
                               final int x, final int y, final int w, final int h,
                               final Side corner,
                               final int size) {

        // TOP and LEFT turn size into the last row or column to overwrite (h - size, w - size).
        // RIGHT and BOTTOM pass size as the first one. A corner not matched here leaves the image
        // unchanged.
        switch (corner) {
            case TOP:
                stretchUp(image, x, y, w, h, h - size);
                break;
            case RIGHT:
                stretchRight(image, x, y, w, h, size);
                break;
            case BOTTOM:
                stretchDown(image, x, y, w, h, size);
                break;
            case LEFT:
                stretchLeft(image, x, y, w, h, w - size);
                break;
        }

    }

    /**
     * internal implementation detail
     */
    public static void stretchDown(final BufferedImage image, int x, int y, final int w, final int h, final int beg) {
        // Rows beg..h-1 become copies of row beg-1. Copying forward, each row reads the row just
        // written, so row beg-1 is smeared down. Row beg-1 must exist, so beg must be at least 1,
        // and beg >= h changes nothing. With h = 6 and beg = 4, rows 4 and 5 take row 3.
        if (beg < h) {
            final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            int index = beg * w;
            int above = index - w;
            int count = (h - beg) * w;
            while (count > 0) {
                pixels[index++] = pixels[above++];
                count--;
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * internal implementation detail
     */
    public static void stretchLeft(final BufferedImage image, int x, int y, final int w, final int h, final int beg) {
        // Columns 0..beg of every row take the colour of column beg+1, so beg must be below w-1,
        // and a negative beg changes nothing. With w = 10 and size 3 from stretch, beg = 7 and
        // columns 0..7 take column 8.
        if (beg >= 0) {
            final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            for (int yoff = 0; yoff < h; yoff++) {
                final int index = yoff * w + beg;
                final int pix = pixels[index + 1];
                for (int xoff = beg; xoff >= 0; xoff--) {
                    pixels[index - (beg - xoff)] = pix;
                }
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * internal implementation detail
     */
    public static void stretchRight(final BufferedImage image, int x, int y, final int w, final int h, final int beg) {
        // Columns beg..w-1 of every row take the colour of column beg-1, so beg must be at least
        // 1, and beg >= w changes nothing. With w = 10 and size 3, columns 3..9 take column 2.
        if (beg < w) {
            final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            for (int yoff = 0; yoff < h; yoff++) {
                final int index = (yoff * w) + beg;
                int pix = pixels[index - 1];
                for (int xoff = beg; xoff < w; xoff++) {
                    pixels[index + (xoff - beg)] = pix;
                }
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * internal implementation detail
     */
    public static void stretchUp(final BufferedImage image, int x, int y, final int w, final int h, final int beg) {
        // Walking backwards from the end of row beg, each row takes the row below it, which has
        // already been overwritten. Rows 0..beg all end up as copies of row beg+1, so beg must be
        // below h-1. With h = 6 and size 2 via stretch, beg = 4 and rows 0..4 take row 5.
        if (beg >= 0) {
            final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            int above = (beg + 1) * w;
            int below = above + w;
            while (above > 0) {
                pixels[--above] = pixels[--below];
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * Copies the pixel data from one image to the equivalent location in a destination image.
     *
     * @param src The image to copy.
     * @param dest The destination image.  It should have the same dimensions and type as the source image.
     *
     * @return The dest image after the copy.
     */
    private static BufferedImage copyAllPixels(
            final BufferedImage src, final BufferedImage dest) {
        final byte[] srcbuff = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
        final byte[] dstbuff = ((DataBufferByte)dest.getRaster().getDataBuffer()).getData();
        System.arraycopy(srcbuff, 0, dstbuff, 0, srcbuff.length);
        return dest;
    }

    /**
     * Copies a rectangular section of the source image into an equally sized region in the dest image.
     *
     * @param src The source image.
     * @param x The location of the section.
     * @param y The location of the section.
     * @param w The width of the section.
     * @param h The height of the section.
     * @param dest The destination image.  It must have the same type as the source image.
     * @param dx The location within the destination image to copy to.
     * @param dy The location within the destination image to copy to.
     *
     * @return The updated destination image.
     */
    private static BufferedImage copyPixBuf(
            final BufferedImage src,
            final int x, final int y, final int w, final int h,
            final BufferedImage dest,
            final int dx, final int dy) {

        final byte[] srcbuff = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
        final byte[] dstbuff = ((DataBufferByte)dest.getRaster().getDataBuffer()).getData();

        int dstOffset = dx + (dy * w);
        int srcOffset = 0;
        final int twidth = w * 4; // 4 bytes per pixel

        for (int i = 0; i < h; i++, dstOffset += twidth, srcOffset += twidth) {
            System.arraycopy(srcbuff, srcOffset, dstbuff, dstOffset, twidth);
        }

        return dest;
    }

    /**
     * Converts an image to an indexed PNG8.  Only the specified section will be converted.  If the number of colors within the
     * image exceeds 256 the results are undefined.
     *
     * @param image The image to convert.
     * @param x The location of the section to convert.
     * @param y The location of the section to convert.
     * @param w The width of the section to convert.
     * @param h The height of the section to convert.
     *
     * @return The converted image.
     */
    public static BufferedImage convertToPng8(final BufferedImage image, int x, int y, int w, int h) {
        // Each table holds 256 entries, one per distinct ARGB value in order of first appearance.
        // A 257th distinct value would index past them.
        final byte[] red = new byte[256];
        final byte[] grn = new byte[256];
        final byte[] blu = new byte[256];
        final byte[] alf = new byte[256];
        final Map<Integer, Integer> colorsToIndexes = new HashMap<Integer, Integer>();
        int count = 0;
        final int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
        final int end = w * h;
        for (int index = 0; index < end; index++) {
            final int pixel = pixels[index];
            final Integer pix = pixel;
            // A repeated colour keeps the index of its first occurrence, so count ends as the
            // number of distinct colours.
            if (colorsToIndexes.containsKey(pix)) {
                continue;
            }
            colorsToIndexes.put(pix, count);
            // Alpha is kept per entry, so the same RGB at two alpha levels takes two slots.
            // 0x80ff0000 gives alf 0x80, red 0xff, grn 0 and blu 0.
            alf[count] = (byte)((pixel >> 24) & 0xff);
            red[count] = (byte)((pixel >> 16) & 0xff);
            grn[count] = (byte)((pixel >> 8) & 0xff);
            blu[count] = (byte)(pixel & 0xff);
            count++;
        }
        final IndexColorModel cm = new IndexColorModel(8, count, red, grn, blu, alf);
        final BufferedImage png8 = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        // setRGB maps each ARGB value through the palette, where every value in the region has its
        // own entry. The pixels land at (0, 0) of the new w by h image.
        return copyPix(image, x, y, w, h, png8);
    }

    /**
     * Converts the entire image to an indexed PNG8 type.
     *
     * @param image The image to convert.
     * @return The new converted image.
     */
    public static BufferedImage convertToPng8(BufferedImage image) {
        return convertToPng8(image, 0, 0, image.getWidth(), image.getHeight());
    }

    //region color lookup map

    /**
     * Parses a color given either as a known color name or as a hex value.
     * @param color The color name or hex string, optionally prefixed with '#'.
     * @return The RGB value of the color.
     */
    public static int parseColor(String color) {
        // Names are looked up exactly as given, so case must match the table. "Red" falls through
        // to the hex pattern and is rejected there.
        Integer value = _colorNames.get(color);
        if (value != null) {
            return value;
        }

        Matcher m = _colorRe.matcher(color);
        if (!m.matches()) {
            throw new ExArg("Invalid color: {0}", color).raise();
        }

        String hex = m.group(1);
        // Three-digit shorthand doubles each digit, so "f0a" becomes "ff00aa", i.e. 0xff00aa.
        // Other lengths are parsed as given, so "ff" yields 0xff.
        if (hex.length() == 3) {
            String r = hex.substring(0, 1);
            String g = hex.substring(1, 2);
            String b = hex.substring(2, 3);
            hex = r + r + g + g + b + b;
        }

        // Six digits give no alpha byte. More than eight digits, or eight starting above 7, exceed
        // int and make parseInt throw NumberFormatException.
        return Integer.parseInt(hex, 16); // parse hex to integer
    }

    private final static Logger _logger = SenchaLogManager.getLogger();
    private final static Map<String,Integer> _colorNames;

    private static void addColor(String name, int value) {
        // Each colour is stored under its hyphenated name and again with hyphens removed, so
        // "alice-blue" and "aliceblue" both resolve. A later call for the same name replaces the
        // earlier value.
        _colorNames.put(name, value);
        _colorNames.put(name.replace("-",""), value);
    }

    /**
     * The '#' is optional and any number of hex digits matches. Group 1 holds only the digits.
     */
    private final static Pattern _colorRe = Pattern.compile("^\\#?([A-Fa-f0-9]+)$");

    static {
        _colorNames = new HashMap<String, Integer>();
        // Order matters for repeated names: "green" added here as 0x00ff00 is replaced further
        // down by 0x008000.
        addColor("red", 0xff0000);
        addColor("green", 0x00ff00);
        addColor("red", 0xff0000);
        addColor("alice-blue", 0xf0f8ff);
        addColor("antique-white", 0xfaebd7);
        addColor("aqua", 0x00ffff);
        addColor("aquamarine", 0x7fffd4);
        addColor("azure", 0xf0ffff);
        addColor("beige", 0xf5f5dc);
        addColor("bisque", 0xffe4c4);
        addColor("black", 0x000000);
        addColor("blanche-dalmond", 0xffebcd);
        addColor("blue", 0x0000ff);
        addColor("blue-violet", 0x8a2be2);
        addColor("brown", 0xa52a2a);
        addColor("burly-wood", 0xdeb887);
        addColor("cadet-blue", 0x5f9ea0);
        addColor("chartreuse", 0x7fff00);
        addColor("chocolate", 0xd2691e);
        addColor("coral", 0xff7f50);
        addColor("cornflower-blue", 0x6495ed);
        addColor("corn-silk", 0xfff8dc);
        addColor("crimson", 0xdc143c);
        addColor("dark-blue", 0x00008b);
        addColor("dark-cyan", 0x008b8b);
        addColor("dark-goldenrod", 0xb8860b);
        addColor("dark-gray", 0xa9a9a9);
        addColor("dark-green", 0x006400);
        addColor("dark-khaki", 0xbdb76b);
        addColor("dark-magenta", 0x8b008b);
        addColor("dark-olive-green", 0x556b2f);
        addColor("dark-orange", 0xff8c00);
        addColor("dark-orchid", 0x9932cc);
        addColor("dark-red", 0x8b0000);
        addColor("dark-salmon", 0xe9967a);
        addColor("dark-sea-green", 0x8fbc8f);
        addColor("dark-slate-blue", 0x483d8b);
        addColor("dark-slate-gray", 0x2f4f4f);
        addColor("dark-turquoise", 0x00ced1);
        addColor("dark-violet", 0x9400d3);
        addColor("deep-pink", 0xff1493);
        addColor("deep-skyblue", 0x00bfff);
        addColor("dim-gray", 0x696969);
        addColor("dodger-blue", 0x1e90ff);
        addColor("fire-brick", 0xb22222);
        addColor("floral-white", 0xfffaf0);
        addColor("forest-green", 0x228b22);
        addColor("gainsboro", 0xdcdcdc);
        addColor("ghost-white", 0xf8f8ff);
        addColor("goldenrod", 0xdaa520);
        addColor("gray", 0x808080);
        addColor("green", 0x008000);
        addColor("green-yellow", 0xadff2f);
        addColor("honeydew", 0xf0fff0);
        addColor("hot-pink", 0xff69b4);
        addColor("indian-red", 0xcd5c5c);
        addColor("indigo", 0x4b0082);
        addColor("ivory", 0xfffff0);
        addColor("khaki", 0xf0e68c);
        addColor("lavender", 0xe6e6fa);
        addColor("lavender-blush", 0xfff0f5);
        addColor("lawn-green", 0x7cfc00);
        addColor("lemon-chiffon", 0xfffacd);
        addColor("light-blue", 0xadd8e6);
        addColor("light-coral", 0xf08080);
        addColor("light-cyan", 0xe0ffff);
        addColor("light-goldenrod-yellow", 0xfafad2);
        addColor("light-green", 0x90ee90);
        addColor("light-grey", 0xd3d3d3);
        addColor("light-pink", 0xffb6c1);
        addColor("light-salmon", 0xffa07a);
        addColor("light-sea-green", 0x20b2aa);
        addColor("light-skyblue", 0x87cefa);
        addColor("light-slate-gray", 0x778899);
        addColor("light-steel-blue", 0xb0c4de);
        addColor("light-yellow", 0xffffe0);
        addColor("lime", 0x00ff00);
        addColor("lime-green", 0x32cd32);
        addColor("linen", 0xfaf0e6);
        addColor("magenta", 0xff00ff);
        addColor("maroon", 0x800000);
        addColor("medium-aquamarine", 0x66cdaa);
        addColor("medium-blue", 0x0000cd);
        addColor("medium-orchid", 0xba55d3);
        addColor("medium-purple", 0x9370db);
        addColor("medium-sea-green", 0x3cb371);
        addColor("medium-slate-blue", 0x7b68ee);
        addColor("medium-spring-green", 0x00fa9a);
        addColor("medium-turquoise", 0x48d1cc);
        addColor("medium-violet-red", 0xc71585);
        addColor("midnight-blue", 0x191970);
        addColor("mint-cream", 0xf5fffa);
        addColor("misty-rose", 0xffe4e1);
        addColor("moccasin", 0xffe4b5);
        addColor("navajo-white", 0xffdead);
        addColor("navy", 0x000080);
        addColor("old-lace", 0xfdf5e6);
        addColor("olive", 0x808000);
        addColor("olivedrab", 0x6b8e23);
        addColor("orange", 0xffa500);
        addColor("orange-red", 0xff4500);
        addColor("orchid", 0xda70d6);
        addColor("pale-goldenrod", 0xeee8aa);
        addColor("pale-green", 0x98fb98);
        addColor("pale-turquoise", 0xafeeee);
        addColor("pale-violetred", 0xdb7093);
        addColor("papaya-whip", 0xffefd5);
        addColor("peach-puff", 0xffdab9);
        addColor("powder-blue", 0xb0e0e6);
        addColor("purple", 0x800080);
        addColor("red", 0xff0000);
        addColor("rosy-brown", 0xbc8f8f);
        addColor("royal-blue", 0x4169e1);
        addColor("saddle-brown", 0x8b4513);
        addColor("salmon", 0xfa8072);
        addColor("sandy-brown", 0xf4a460);
        addColor("sea-green", 0x2e8b57);
        addColor("sea-shell", 0xfff5ee);
        addColor("sienna", 0xa0522d);
        addColor("silver", 0xc0c0c0);
        addColor("sky-blue", 0x87ceeb);
        addColor("slate-blue", 0x6a5acd);
        addColor("slate-gray", 0x708090);
        addColor("spring-green", 0x00ff7f);
        addColor("steel-blue", 0x4682b4);
        addColor("teal", 0x008080);
        addColor("thistle", 0xd8bfd8);
        addColor("tomato", 0xff6347);
        addColor("turquoise", 0x40e0d0);
        addColor("violet", 0xee82ee);
        addColor("wheat", 0xf5deb3);
        addColor("white", 0xffffff);
        addColor("whitesmoke", 0xf5f5f5);
        addColor("yellow", 0xffff00);
        addColor("yellow-green", 0x9acd32);
    }
    //endregion

}
