/*
 * Reads a whole file into a byte array sized from the file's reported length, and writes a byte
 * array to a file, either replacing it or appending to it. Both methods wrap not-found and other
 * I/O failures in a BasicException that names the file, and throw the result of its raise().
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicFileSystemHelper implements FileSystemHelper {
  @Override
  public byte[] readFileData(File file) {
    try {
      long length = file.length();

      // Array sizes are ints, so a longer file is rejected here before any buffer is allocated.
      if (length > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("file is too large, file=" + file);
      }

      byte[] fileData = new byte[(int) length];
      InputStream fs = new FileInputStream(file);

      try {
        fs.read(fileData);
      } finally {
        fs.close();
      }

      return fileData;
    } catch (FileNotFoundException ex) {
      throw new BasicException(ex, "Cannot find file : {0}", file.getAbsolutePath()).raise();
    } catch (IOException ex) {
      throw new BasicException(ex, "Cannot read file : {0}", file.getAbsolutePath()).raise();
    }
  }

  @Override
  public void writeFileData(File file, byte[] data, boolean append) {
    try {
      // With append false, an existing file is truncated before the write.
      OutputStream fos = new FileOutputStream(file, append);

      try {
        fos.write(data);
        fos.flush();
      } finally {
        fos.close();
      }
    } catch (FileNotFoundException ex) {
      throw new BasicException(ex, "Cannot find file: {0}", file.getPath()).raise();
    } catch (IOException ex) {
      throw new BasicException(ex, "Cannot write file: {0}", file.getPath()).raise();
    }
  }

}
