/*
 * Per-side insets that Widget.slice adds to coordinates and subtracts from content size.
 */
package com.sencha.tools.slicer.data;

public class OffsetsData {
    public int top;
    public int left;
    public int right;
    public int bottom;
}
