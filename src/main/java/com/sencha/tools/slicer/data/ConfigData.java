/*
 * Plain holder for a widget's configuration fields; Widget keeps one, but slice never reads it.
 */
package com.sencha.tools.slicer.data;

public class ConfigData {
    public String filename;
    public String folder;
    public String xtype;
    public String scale;
    public String ui;
    public int width;
    public boolean floating;
}
