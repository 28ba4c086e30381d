/*
 * Four int values that Widget.slice compares with border widths to size each frame edge.
 */
package com.sencha.tools.slicer.data;

public class RadiusData {
    public int tl;
    public int tr;
    public int bl;
    public int br;
}
