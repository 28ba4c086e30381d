package com.sencha.util;

/**
 * A side of a box.
 */
public enum Side {
    TOP, RIGHT, BOTTOM, LEFT
}
