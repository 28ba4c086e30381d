/*
 * Cuts widget images out of one loaded image. loadManifest reads a JSON list of widgets, loadImage
 * reads the source image, and sliceWidgets has each widget slice itself against this object.
 * Widgets assemble pieces by copying pixel blocks within the same image; saveImage then crops a
 * region, quantizes it to an indexed palette, writes it in the configured format, and overwrites
 * that region with the same-sized block taken from (resetOriginX, resetOriginY). The image is
 * shared mutable state, so the manifest and image must be loaded before slicing.
 */
package com.sencha.tools.slicer;

import com.google.gson.reflect.TypeToken;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExSlice;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.data.Widget;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

public class Slicer {

  public List<Widget> widgets;

  public String outputFolder;

  /**
   * Used both as the file suffix and as the ImageIO format name.
   */
  public String extension = "gif";

  private String _currFilename;

  private BufferedImage _image;

  private BufferedImage _baseImage;

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Top-left of the block copied over each region after it has been saved.
   */
  public static int resetOriginX = 1500;

  public static int resetOriginY = 2000;

  public Slicer loadManifest( String filename ) {
    String data = FileUtil.readFile( filename );
    widgets = (List<Widget>) JsonUtil.fromJson( data, new TypeToken<List<Widget>>() {
    }.getType() );
    return this;
  }

  public Slicer loadImage( String filename ) {
    try {
      // A repeat of the current name returns without reading the file, so pixels changed by
      // earlier copies stay in place.
      if ( !filename.equals( _currFilename ) ) {
        _currFilename = filename;
        _image = ImageIO.read( new File(_currFilename) );
      }
      return this;
    } catch ( Exception ex ) {
      throw new BasicException( ex, "Failed to load image : {0}", filename
          ).raise();
    }
  }
  public Slicer loadImage() {
    return loadImage( _currFilename );
  }

  public Slicer sliceWidgets() {
    for (Widget comp : widgets) {
      comp.slice( this );
    }
    return this;
  }

  public Slicer copyPixels( int x, int y, int width, int height, int destX,
      int destY ) {
    _logger.trace( "copy => x:{} y:{} w:{} h:{} dx:{} dy:{}", new Object[] { x, y, width,
        height, destX, destY } );
    return simpleCopy( x, y, width, height, destX, destY );
  }

  protected Slicer copyPixels( int x, int y, int width, int height, int destX,
      int destY, BufferedImage src, BufferedImage dst ) {

    byte[] srcbuff = ( (DataBufferByte) src.getRaster().getDataBuffer()
        ).getData();
    byte[] dstbuff = ( (DataBufferByte) dst.getRaster().getDataBuffer()
        ).getData();

    // Offsets assume 4 bytes per pixel in a byte-backed raster; for an image 100 px wide, pixel
    // (2,3) starts at byte 2*4 + 3*400 = 1208.
    int twidth = width * 4;
    int srcStride = src.getWidth() * 4;
    int dstStride = dst.getWidth() * 4;
    int dstOffset = destX * 4 + destY * dstStride;
    int srcOffset = x * 4 + y * srcStride;
    for (int i = 0; i < height; i += 1) {
      System.arraycopy( srcbuff, srcOffset, dstbuff, dstOffset, twidth );
      dstOffset += dstStride;
      srcOffset += srcStride;
    }
    return this;
  }

  protected Slicer simpleCopy( int x, int y, int width, int height, int destX,
      int destY ) {
    // getRGB copies the whole block into an array before setRGB writes it, so overlapping source
    // and destination regions still copy correctly.
    final int[] samples = _image.getRGB( x, y, width, height, null, 0, width );
    _image.setRGB( destX, destY, width, height, samples, 0, width );
    return this;
  }

  protected Slicer simpleCopy( int x, int y, int width, int height, int destX,
      int destY, BufferedImage src, BufferedImage dst ) {
    final int[] samples = src.getRGB( x, y, width, height, null, 0, width );
    dst.setRGB( destX, destY, width, height, samples, 0, width );
    return this;
  }

  protected Slicer copyAllPixels( BufferedImage src, BufferedImage dst ) {
    byte[] srcbuff = ( (DataBufferByte) src.getRaster().getDataBuffer()
        ).getData();
    byte[] dstbuff = ( (DataBufferByte) dst.getRaster().getDataBuffer()
        ).getData();

    System.arraycopy( srcbuff, 0, dstbuff, 0, srcbuff.length );
    return this;
  }

  public Slicer saveImage( int x, int y, int width, int height,
      String location ) {
    try {

      _logger.trace( "save => x:{} y:{} w:{} h:{}", new Object[] { x, y, width, height } );

      // The subimage shares pixels with _image; quantize builds a separate indexed image, so
      // _image keeps its colours.
      final BufferedImage subimg = _image.getSubimage( x, y, width, height );
      final BufferedImage quantizedSubImage = Quantizer.quantize( subimg, Quantizer.TransparencyMethod.ALPHA, true );

      File f = new File( location + "." + extension );
      File parent = f.getParentFile();
      if ( !parent.exists() ) {
        f.mkdirs();
      }

      // Any earlier output at this path is deleted before ImageIO writes the new file.
      if (f.exists()) {
        f.delete();
      }

      ImageIO.write( quantizedSubImage, extension, f );

      // copy the pixels back
      copyPixels( resetOriginX, resetOriginY , width,
          height, x, y );

      return this;

    } catch ( Exception ex ) {
      throw new ExSlice( ex, "Failed saving sprite " + location ).raise();
    }
  }

  public Slicer setOutputFolder( String path ) {
    outputFolder = path;
    return this;
  }

  public Slicer clearBuffer() {
    return this;
  }

}
