/*
 * Plain holder for a widget's position, size, right edge and bottom edge, used as sprite
 * coordinates.
 */
package com.sencha.tools.slicer.data;

public class BoxData {
    public int x;
    public int y;
    public int width;
    public int height;
    public int right;
    public int bottom;
}
