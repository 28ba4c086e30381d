/*
 * Plain holder for four per-side widths, which Widget.slice reads as frame border thicknesses.
 */
package com.sencha.tools.slicer.data;

public class BorderData {
    public int top;
    public int left;
    public int right;
    public int bottom;
}
