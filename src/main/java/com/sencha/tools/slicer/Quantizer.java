package com.sencha.tools.slicer;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Turns an image into an 8-bit indexed image with one palette entry per distinct colour left after
 * blending and transparency handling, at most the 255 most frequent of them.
 */
public class Quantizer {

  public static enum TransparencyMethod {

    /**
     * If the alpha value of a pixel falls below a certain threshold it is
     * determined to be fully transparent in the color model (value=0).
     */
    ALPHA,

    /**
     * If a pixel's color lies within a threshold distance of the background
     * color, the pixel is treated as being fully transparent.
     */
    BACKGROUND_PROXIMITY,

    /**
     * Ignore transparency altogether. This basically is the equivalent of using
     * {@link TransparencyMethod#ALPHA} with a threshold of 0.0
     */
    NONE
  } // enum TransparencyMethod

  /**
   * Fraction of the largest possible RGB distance.
   */
  public static double BACKGROUND_PROXIMITY_THRESHOLD = 0.05;

  public static double ALPHA_THRESHOLD = 0.1;

  /**
   * Only the RGB part is used, as blend colour and for the proximity test.
   */
  public static int BACKGROUND_COLOR = 0xFFFFFFFF;

  // -------------------------------------------------------------------------------------------------


  private static int getBackgroundProximityThreshold() {
    // The largest RGB distance is sqrt(3 * 255^2), about 441.67; 0.05 of that truncates to 22.
    return (int) (BACKGROUND_PROXIMITY_THRESHOLD *
        ( Math.sqrt( Math.pow( 0xFF, 2 ) + Math.pow( 0xFF, 2 ) + Math.pow( 0xFF, 2 ) ) ));
  }

  public static BufferedImage quantize( BufferedImage image,
                                        TransparencyMethod transparencyMethod,
                                        boolean normalizeAlphaToBackground ) {

    // color frequencies
    TreeMap<Integer, Integer> histogram = new TreeMap<Integer,Integer>();

    // Get an array of the RGB colors from the current BufferedImage
    int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());

    // 0.1 * 255 = 25.5, truncated to 25. Under ALPHA, pixels with alpha below 25 become
    // transparent.
    final int alphaThreshold        = (int)(ALPHA_THRESHOLD * 255.0);
    final int bgProximityThreshold  = getBackgroundProximityThreshold();
    final int br = ( BACKGROUND_COLOR >> 16) & 0xFF;
    final int bg = ( BACKGROUND_COLOR >>  8) & 0xFF;
    final int bb = ( BACKGROUND_COLOR >>  0) & 0xFF;

    // First, alter alpha-values, and generate a histogram of the colors
    for ( int i = 0; i < pixels.length; i++ ) {
      int pixel = pixels[i];
      int a = ( pixel >> 24 ) & 0xFF;
      int r = ( pixel >> 16 ) & 0xFF;
      int g = ( pixel >>  8 ) & 0xFF;
      int b = ( pixel >>  0 ) & 0xFF;

      // If the pixel has an alpha value, before we simply "ignore" it, we can color it in the same way we color
      // it in Photoshop, by normalizing to the background color. So if the Alpha value is 50%, then that should be
      // a 50% mix of the background color & the color you'd normally pick
      if ( normalizeAlphaToBackground ) {
        // Blends with the background by alpha. E.g. a=128 pure red on white gives r=255, g=b=127.
        final double alp_factor = a / 255.0;
        r = (int)(br * (1.0 - alp_factor) + r * alp_factor);
        g = (int)(bg * (1.0 - alp_factor) + g * alp_factor);
        b = (int)(bb * (1.0 - alp_factor) + b * alp_factor);
        r = Math.min(r, 0xFF);
        g = Math.min(g, 0xFF);
        b = Math.min(b, 0xFF);
      }

      // 1.
      // Rebuild the pixel as fully opaque
      pixel = (0xFF000000) | (r << 16) | (g << 8) | b;

      // 2.
      // Detect transparency, and update the pixel accordingly
      switch ( transparencyMethod ) {

        // NONE has no case, so its pixels stay opaque.
        case BACKGROUND_PROXIMITY : {
          final int distanceToBackground = (int)
              Math.sqrt( Math.pow(br-r,2)+Math.pow(bg-g,2)+Math.pow(bb-b,2) );
          if ( distanceToBackground <= bgProximityThreshold) {
              pixel = 0x00FFFFFF;
            }
          break;
        } // case TransparencyMethod.BACKGROUND_PROXIMITY

        case ALPHA : {
          if ( a < alphaThreshold ) {
            // All transparent pixels share the one key 0x00FFFFFF and therefore one palette entry.
            pixel = 0x00FFFFFF;
          }
          break;
        } // case TransparencyMethod.ALPHA

      } // switch

      // 3.
      // Store the pixel
      pixels[i] = pixel;

      // update histogram with current color
      Integer frequency = histogram.get( Integer.valueOf( pixel ) );
      histogram.put(pixel, frequency != null ? ++frequency : 1);
    }

    // Past the 256 colour limit only the 255 most frequent colours are kept (plus the transparent
    // entry); setRGB below maps every other colour to the nearest one kept.
    if ( histogram.size() > 255 ) {
      List<Integer> colors = new ArrayList<Integer>( histogram.keySet() );
      colors.sort( Comparator.comparing( histogram::get ) );
      histogram.keySet().removeAll( colors.subList( 0, colors.size() - 255 ) );
    }

    // Now that we have the final set of unique colors, generate a "color map" array.
    // This is going to be just the list of unique colors for all pixels
    final int[] cmap = new int[histogram.size() + 1 ];

    // Now create an IndexColorModel which is needed to create our BufferedImage
    int idx = 0;
    // Index of the transparent entry; -1 until it is seen.
    int transparentIndex = -1;
    for (Integer rgb: histogram.keySet()) {
      // TreeMap orders keys as signed ints. Opaque colours, with alpha 0xFF, are negative and come
      // first, so the positive transparent key sorts last.
      if (rgb == 0x00FFFFFF) {
        transparentIndex = idx;
      }
      cmap[idx++] = rgb != null ? rgb.intValue() : 0;
    }
    // The extra slot in cmap takes the transparent entry when no pixel produced it. Otherwise that
    // slot stays 0.
    if (transparentIndex == -1) {
      transparentIndex = idx;
      cmap[transparentIndex] = 0x00FFFFFF;
    }

    final IndexColorModel colorModel = new IndexColorModel(8, cmap.length, cmap, 0, false, transparentIndex, 0);

    // At this point, we should have a valid colormodel for this image.
    // Now let's convert our "BufferedImage" to this new colormodel
    final BufferedImage quantizedImage =
        new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, colorModel);

    // Every color in the source image should be in the color model (if we did our job right!)
    quantizedImage.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

    return quantizedImage;

  }
}
