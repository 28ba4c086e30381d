/*
 * Assembles one sprite for a widget inside the slicer's image: pieces are copied from their source
 * coordinates into a work area whose top-left is (left, top), and the sprite keeps a running width
 * and height. Corners and horizontal sides stack downward by advancing offsetY; vertical sides
 * line up to the right by advancing offsetX. The stretch options extend a piece by repeating its
 * edge row or column. save then crops width×height from (left, top) and writes it under a path
 * built from the output folder and the widget's config or baseCls.
 */
package com.sencha.tools.slicer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.data.Widget;
import com.sencha.util.PathUtil;

import org.slf4j.Logger;

public class Sprite {

  public int left = 1500;

  public int top = 100;

  public int height = 0;

  public int width = 0;

  public int stretchGradientY = 800;
  public int stretchGradientX = 14;

  public int offsetX;

  public int offsetY;

  public int radius;

  private Slicer _slicer;

  private Widget _widget;

  private String _outputLoc;

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * When true, each new sprite calls loadImage on its slicer before pieces are copied.
   */
  public static boolean resetOnCreate = true;

  public Sprite( Slicer slicer, Widget widget ) {
    _slicer = slicer;
    _widget = widget;
    // Both offsets start at the work-area origin, so the first corner and the first vertical side
    // both land at (left, top).
    offsetX = left;
    offsetY = top;
    if ( resetOnCreate ) {
      _slicer.loadImage();
    }
  }

  /**
   * Stacks the piece at column left below the pieces already stacked; height adds up and width
   * keeps the widest, so 4×4 then 6×3 give width 6 and height 7.
   */
  public Sprite addCorner( int x, int y, int width, int height ) {
    _slicer.copyPixels( x, y, width, height,
        left, offsetY );
    offsetY += height;
    this.height += height;
    this.width = Math.max( this.width, width );
    _logger.trace( "addcrnr => x:{} y:{} w:{} h:{}", new Object[] { left,
        top, this.width, this.height } );
    return this;
  }

  public Sprite addVerticalSide( int x, int y, int width, int height,
                                 boolean stretchY, boolean stretchX) {
    _slicer.copyPixels( x, y, width, height, offsetX, top );
    if ( stretchY ) {
      if (!_widget.reverse) {
        // Without reverse, the piece's last row is copied into each of the stretchGradientY+1 rows
        // below it; with height 10 and the default 800, rows top+10 to top+810 are filled.
        for ( int i = 0; i <= stretchGradientY; i += 1 ) {
          _slicer.copyPixels( offsetX, top + height - 1, width, 1,
              offsetX, top + height + i );
        }
      } else {
        // With reverse, the piece is placed again stretchGradientY rows lower, and the rows above
        // it are filled one at a time from row offsetY.
        _slicer.copyPixels( x, y, width, height, offsetX, top + stretchGradientY );

        for ( int i = 0; i <= stretchGradientY; i += 1 ) {
          _slicer.copyPixels( offsetX, offsetY, width, 1, offsetX, top + i );
        }
      }
      // The piece's height grows by the stretch length, so the saved area takes in the stretched
      // rows.
      height += stretchGradientY;
    }
    if ( stretchX ) {
      if (!_widget.reverse) {
        // Repeats the piece's last column to the right, one column per step, stretchGradientX+1
        // times.
        for ( int i = 0; i <= stretchGradientX; i += 1 ) {
          _slicer.copyPixels( offsetX + width - 1, top, 1, height, offsetX + width + i, top );
        }
      }
      else {
        _slicer.copyPixels( x, y, width, height, left + stretchGradientX, top );

        for ( int i = 0; i <= stretchGradientX; i += 1 ) {
          _slicer.copyPixels( offsetX, offsetY, 1, height, left + i, offsetY );
        }
      }
      width += stretchGradientX;
    }
    // The next vertical side starts right after this piece, stretch included.
    offsetX += width;
    this.width += width;
    this.height = Math.max( this.height, height );
    _logger.trace( "addvert => x:{} y:{} w:{} h:{}", new Object[] { left,
        top, this.width, this.height } );
    return this;
  }

  public Sprite addVerticalSide( int x, int y, int width, int height ) {
    return addVerticalSide(x, y, width, height, false, false);
  }


  public Sprite addHorizontalSide( int x, int y, int width, int height,
                                   boolean stretchY, boolean stretchX ) {
    _slicer.copyPixels( x, y, width, height, left, offsetY );
    // Only stretchX acts here, and its length is stretchGradientY, so with the default 800 a piece
    // 20 wide grows to 820.
    if ( stretchX ) {
      if (!_widget.reverse) {
        for ( int i = 0; i <= stretchGradientY; i += 1 ) {
            _slicer.copyPixels( left + width - 1, offsetY, 1, height, left + width + i, offsetY );
        }
      }
      else {
          _slicer.copyPixels( x, y, width, height, left + stretchGradientY, offsetY );
          for ( int i = 0; i <= stretchGradientY; i += 1 ) {
              _slicer.copyPixels( x, y, 1, height, left + i, offsetY );
          }
      }
      width += stretchGradientY;
    }
    offsetY += height;
    this.height += height;
    this.width = Math.max( this.width, width );
    _logger.trace( "addhorz => x:{} y:{} w:{} h:{}", new Object[] { left,
        top, this.width, this.height } );
    return this;
  }

  public Sprite addHorizontalSide( int x, int y, int width, int height ) {
    return addHorizontalSide(x, y, width, height, false, false);
  }

  public Sprite setOffsets( int x, int y ) {
    offsetX = x;
    offsetY = y;
    return this;
  }

  public Sprite setOffsetX( int x ) {
    offsetX = x;
    return this;
  }

  public Sprite setOffsetY( int y ) {
    offsetY = y;
    return this;
  }

  public String getOutputLocation( String suffix ) {
    // Built once and cached, so later changes to the output folder or widget config don't change
    // it; folder and filename each fall back to baseCls, giving out/x-btn/x-btn for baseCls x-btn
    // with neither set.
    if ( _outputLoc == null ) {
      _outputLoc = PathUtil.join( _slicer.outputFolder,
          !( _widget.config.folder == null
              ) ? _widget.config.folder : _widget.baseCls,
          !( _widget.config.filename == null
              ) ? _widget.config.filename : _widget.baseCls );
    }
    return suffix == null ? _outputLoc : _outputLoc + suffix;
  }

  public String getOutputLocation() {
    return getOutputLocation(null);
  }

  public Sprite save( String suffix ) {
    // Crops the area collected so far, so every piece has to be added before save is called.
    _slicer.saveImage( left, top, width, height, getOutputLocation(suffix) );
    return this;
  }

  public Sprite save(  ) {
    return save( null );
  }

}
