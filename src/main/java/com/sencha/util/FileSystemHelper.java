package com.sencha.util;

import java.io.File;

/**
 * Whole-file byte reads and writes behind an interface, so callers deal only with File objects and
 * byte arrays.
 */
public interface FileSystemHelper
{
    /**
     * Reads the content of the file as a byte[].
     * 
     * @param file The file.
     * @return The data.
     */
    abstract byte[] readFileData(File file);

    
    /**
     * Writes a buffer of bytes to a file. 
     * 
     * @param file The file to write to.
     * @param fileData The data to write into the file.
     * @param append Whether the data should be appended to the existing file if it exists, or overwritten.
     */
    abstract void writeFileData(File file, byte[] fileData, boolean append);
}
