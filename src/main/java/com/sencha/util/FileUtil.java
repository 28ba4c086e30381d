/*
 * Static helpers for reading, writing, appending, copying, deleting, unzipping and hashing files.
 * Text overloads turn strings into bytes with a charset, and path overloads build a File, before
 * delegating to the File-based methods. Nearly all reads and writes end in readFileData or the
 * four-argument writeFileData. Those two are the only methods that consult the static
 * FileSystemHelper installed through setFileSystemHelper, so installing one changes their
 * behaviour for every caller. Checked IO failures are rethrown as BasicException or its subtypes
 * through raise(). getAllFiles, delete, deleteOnExit and copyTree recurse into subdirectories.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;

public final class FileUtil
{
  private static final Logger _logger = SenchaLogManager.getLogger();
  
  /**
   * null, so that reading falls back to charset detection
   */
  private static final Charset _defaultReadEncoding = null;
  
  /**
   * Writes that name no charset get this detector default rather than the platform default. Only a
   * null charset passed explicitly falls back to String.getBytes() with the platform charset.
   */
  private static final Charset _defaultWriteEncoding = CharsetDetector.DefaultCharset;
  
  
  /**
   * Policy for missing parent directories. Write paths hand it to PathUtil.ensurePathExists. In
   * copyTree, MUST_BE_PRESENT maps to mkdir, which creates only the last level, and
   * CREATE_IF_NECESSARY maps to mkdirs, which creates every missing ancestor.
   */
  public enum ParentPathHandling
  {
    MUST_BE_PRESENT,
    CREATE_IF_NECESSARY
  }
  
  public static String readFile(File f, Charset charset)
  {
    // A null charset hands the raw bytes to CharsetDetector.decodeBytes to pick the decoding. The
    // one-argument overloads always take this branch because _defaultReadEncoding is null.
    if(charset == null)
      return CharsetDetector.decodeBytes(readFileData(f));
    
    return new String(readFileData(f), charset);
  }
  
  public static String readFile(File f)
  {
    return readFile(f, _defaultReadEncoding);
  }
  
  public static String readFile(String path, Charset charset)
  {
    return readFile(new File(path), charset);
  }
  
  public static String readFile(String path)
  {
    return readFile(new File(path), _defaultReadEncoding);
  }
  
  public static byte[] readFileData(File file)
  {
    // An installed helper supplies the bytes on its own, so the size check and disk read below are
    // skipped entirely.
    if (_fileSystemHelper != null)
      return _fileSystemHelper.readFileData(file);
    try
    {
      long length = file.length();
      
      // Java arrays are int-indexed, so a file longer than Integer.MAX_VALUE bytes is rejected
      // before any buffer is allocated.
      if(length > Integer.MAX_VALUE)
        throw new IllegalArgumentException("file is too large, file=" + file);
      
      byte[] buffer = new byte[(int)length];
      InputStream inputStream = new FileInputStream(file);
      try
      {
        inputStream.read(buffer);
      }
      finally
      {
        inputStream.close();
      }
      return buffer;
      
    }
    catch(FileNotFoundException e)
    {
      throw new BasicException(e, "Cannot find file : {0}", file.getAbsolutePath()).raise();
    }
    catch(IOException e)
    {
      throw new BasicException(e, "Cannot read file : {0}", file.getAbsolutePath()).raise();
    }
  }
    
  public static byte[] readFileData(String path)
  {
    return readFileData(new File(path));
  }
  
  public static String[] readFileLines(File file)
  {
    try
    {
      // The stream is handed to StreamUtil.readLinesAndClose and not closed here. A missing file
      // surfaces as ExNotFound rather than a plain BasicException.
      return StreamUtil.readLinesAndClose(new FileInputStream(file));
    }
    catch(FileNotFoundException ex)
    {
      throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
    }
  }
  
  public static String[] readFileLines(String fileName)
  {
    return readFileLines(new File(fileName));
  }
  
  public static void appendFile(String name, String content)
  {
    appendFile(new File(name), content);
  }
  
  public static void appendFile(String name, String content, Charset charset)
  {
    appendFile(new File(name), content, charset);
  }
  
  public static void appendFile(File file, String content)
  {
    appendFile(file.getAbsoluteFile(), content, _defaultWriteEncoding);
  }
  
  public static void appendFile(File file, String content, Charset charset)
  {
    // Appending defaults to MUST_BE_PRESENT, so the parent directory must already exist. The
    // writeFile overloads default to CREATE_IF_NECESSARY instead.
    appendFile(file.getAbsoluteFile(), content, ParentPathHandling.MUST_BE_PRESENT, charset);
  }
  
  /**
   * Appends the given content to the specified file using the given charset, or the platform default if none is given.
   */
  public static void appendFile(File file, String content, ParentPathHandling parentPathHandling, Charset charset)
  {
    // With a null charset the platform default encodes the text. The two-argument appendFile(File,
    // String) never passes null, since it supplies _defaultWriteEncoding.
    byte[] data = (charset == null) ? content.getBytes() : content.getBytes(charset);
    appendFileData(file, data, parentPathHandling);
  }
  
  public static void appendFileData(String fileName, byte[] data)
  {
    appendFileData(new File(fileName), data);
  }
  
  public static void appendFileData(File file, byte[] data)
  {
    appendFileData(file, data, ParentPathHandling.MUST_BE_PRESENT);
  }
  
  public static void writeFile(String name, String content)
  {
    writeFile(new File(name), content);
  }

  public static void writeFile(String name, String content, Charset charset)
  {
    writeFile(new File(name), content,charset);
  }

  public static void writeFile(File file, String content, Charset charset)
  {
    writeFile(file, content, ParentPathHandling.CREATE_IF_NECESSARY, charset);
  }

  public static void writeFile(File file, String content)
  {
    writeFile(file, content,ParentPathHandling.CREATE_IF_NECESSARY, _defaultWriteEncoding);
  }

  public static void writeFile(File file, String content, ParentPathHandling parentPathHandling, Charset charset)
  {
    // Same encoding rule as appendFile: null means platform default, and the overloads without a
    // charset pass CharsetDetector.DefaultCharset.
    byte[] data = (charset == null) ? content.getBytes() : content.getBytes(charset);
    writeFileData(file, data, parentPathHandling);

  }


  public static void writeFileData(String fileName, byte[] data)
  {
    writeFileData(new File(fileName), data);
  }
  
  public static void writeFileData(File file, byte[] data)
  {
    writeFileData(file, data, ParentPathHandling.CREATE_IF_NECESSARY);
  }
  
  public static void writeFileData(File file, byte[] data, ParentPathHandling parentPathHandling)
  {
    writeFileData(file, data, parentPathHandling, false);
  }
  
  public static void appendFileData(File file, byte[] data, ParentPathHandling parentPathHandling)
  {
    writeFileData(file, data, parentPathHandling, true);
  }
  
  /**
   * Single sink for every write and append. ensurePathExists runs before the helper check, so the
   * parent-path policy applies whether or not a helper is installed.
   */
  public static void writeFileData(File file, byte[] data, ParentPathHandling parentPathHandling, boolean append)
  {
    try
    {
      PathUtil.ensurePathExists(file, false, parentPathHandling);
      if (_fileSystemHelper != null) {
        _fileSystemHelper.writeFileData(file, data, append);
        return;
      }
      // When append is true, bytes go after the existing content. When it is false, an existing
      // file is truncated first.
      OutputStream targetStream = new FileOutputStream(file, append);
      try
      {
        targetStream.write(data);
        targetStream.flush();
      }
      finally
      {
        // Closing in finally releases the handle even when write or flush throws.
        targetStream.close();
      }
    }
    catch(FileNotFoundException e)
    {
      throw new BasicException(e, "Cannot find file: {0}", file.getPath()).raise();
    }
    catch(IOException e)
    {
      throw new BasicException(e, "Cannot write file: {0}", file.getPath()).raise();
    }
  }
  
  /**
   * Files are returned depth-first in listFiles order; directories themselves are never added. A
   * path that is not a directory is tested against the filter directly. Example: with a filter
   * accepting ".js", a directory a holding x.js and b/y.js yields a/x.js and a/b/y.js.
   */
  public static List<File> getAllFiles(String path, FileFilter filter)
  {
    List<File> files = new ArrayList<File>();
    File file = new File(path);
    
    if(file.isDirectory())
    {
      if(_logger.isTraceEnabled())
      {
        _logger.trace("Scanning directory : {}", path);
      }
    
      File[] subFiles = file.listFiles();
      for(File f : subFiles)
      {
        String absName = f.getAbsolutePath();
        
        // Subdirectories are entered without consulting the filter, so the filter only decides
        // which plain files are kept.
        if(f.isDirectory())
        {
          files.addAll(getAllFiles(absName, filter));
        }
        else if(filter.accept(f))
        {
          files.add(f);
        }
      }
    }
    else if (filter.accept(file))
    {
      files.add(file);
    }
    return files;
  }
  
  /**
   * Results are concatenated in the order the paths are given. Overlapping paths yield the same
   * file more than once.
   */
  public static List<File> getAllFiles(FileFilter filter, String... paths)
  {
    List<File> files = new ArrayList<File>();
    for (String path : paths)
    {
      files.addAll(getAllFiles(path, filter));
    }
    return files;
  }
  
  public static void delete(File path)
  {
    // Children are removed first because File.delete refuses a non-empty directory. Return values
    // are ignored, so a failed deletion raises nothing.
    if(path.isDirectory())
    {
      File[] files = path.listFiles();
      for(File f : files)
        delete(f);
    }
    
    path.delete();
  }
  
  public static void delete(String path)
  {
    delete(new File(path));
  }
  
  public static void deleteOnExit(File path)
  {
    // The directory is registered after its children. The JVM deletes in reverse registration
    // order, so at exit the children go before their parent.
    if(path.isDirectory())
    {
      File[] files = path.listFiles();
      for(File f : files) deleteOnExit(f);
    }

    path.deleteOnExit();
  }
  
  public static void deleteOnExit(String path)
  {
    deleteOnExit(new File(path));
  }
  
  public static void appendFile(File sourceFile, File targetFile)
  {
    copyFile(sourceFile, targetFile, true);
  }
  
  public static void copyFile(File sourceFile, File targetFile)
  {
    copyFile(sourceFile, targetFile, false);
  }
  
  /**
   * The nested try blocks close the input stream even when the target cannot be opened. A
   * FileNotFoundException from either side reports the exception's own message, which names the
   * file.
   */
  public static void copyFile(File sourceFile, File targetFile, boolean append)
  {
    try
    {
      FileInputStream inputStream = new FileInputStream(sourceFile);
      try
      {
        FileOutputStream outputStream = new FileOutputStream(targetFile, append);
        try
        {
          StreamUtil.copyStreams(inputStream, outputStream);
        }
        finally
        {
          outputStream.close();
        }
      }
      finally
      {
        inputStream.close();
      }
    }
    catch(FileNotFoundException e)
    {
      throw new BasicException(e, "Cannot find file : {0}", e.getMessage()).raise();
    }
    catch(IOException e)
    {
      throw new BasicException(e, "Cannot copy file").raise();
    }
  }
  
  public static void copyTree(File sourceDirectory, File targetDirectory)
  {
    copyTree(sourceDirectory, targetDirectory, ParentPathHandling.CREATE_IF_NECESSARY);
  }
  
  public static void copyTree(File sourceDirectory, File targetDirectory, FileFilter filter)
  {
    copyTree(sourceDirectory, targetDirectory, ParentPathHandling.CREATE_IF_NECESSARY, filter);
  }
  
  public static void copyTree(File sourceDirectory, File targetDirectory, ParentPathHandling parentPathHandling)
  {
    copyTree(sourceDirectory, targetDirectory, parentPathHandling, null);
  }
  
  public static void copyTree(File sourceDirectory, File targetDirectory, ParentPathHandling parentPathHandling, FileFilter filter)
  {
    // A filter passed to listFiles also screens subdirectories, so unlike getAllFiles a filter
    // that rejects directories stops descent into them. A null listing means the source is not a
    // readable directory.
    File[] files = (filter != null) ? sourceDirectory.listFiles(filter) : sourceDirectory.listFiles();
    
    if(files == null)
      throw new BasicException("Cannot read directory {0}", sourceDirectory.getPath()).raise();

    switch(parentPathHandling)
    {
      case MUST_BE_PRESENT:
        targetDirectory.mkdir();
        break;
      case CREATE_IF_NECESSARY:
        targetDirectory.mkdirs();
        break;
    }
    
    // Checking isDirectory rather than the mkdir/mkdirs result also accepts a target that already
    // existed. Both calls return false in that case.
    if(!targetDirectory.isDirectory())
      throw new BasicException("Cannot create directory {0}", targetDirectory.getPath()).raise();
    
    for(File oldFile : files)
    {
      File newFile = new File(targetDirectory, oldFile.getName());

      if(oldFile.isDirectory()) 
      {
        // Recursion keeps the same policy. Because targetDirectory now exists, mkdir is enough at
        // deeper levels even under MUST_BE_PRESENT.
        copyTree(oldFile, newFile, parentPathHandling, filter);
      }
      else
      {
        // copyFile is called without append, so existing target files are overwritten.
        copyFile(oldFile, newFile);
      }
    }
  }
  
  public static void copy(String source, String dest)
  {
    copy(new File(source), new File(dest));
  }
  
  public static void copy(String source, String dest, FileFilter filter)
  {
    copy(new File(source), new File(dest), filter);
  }
  
  public static void copy(File source, File dest)
  {
    copy(source, dest, null);
  }
  
  public static void copy(File source, File dest, FileFilter filter)
  {
    // A single file copied into an existing directory keeps its name there; otherwise dest is the
    // target file itself. Example: copy("a.txt", "out") with out a directory writes out/a.txt.
    // Anything that is not a file goes to copyTree, which raises when the source cannot be listed.
    if (source.isFile())
    {
      if (dest.exists() && dest.isDirectory())
      {
        dest = new File(dest, source.getName());
      }
      copyFile(source, dest);
    }
    else
    {
      copyTree(source, dest, filter);
    }
  }
  
  public static boolean createDirectory(String name)
  {
    // Returns false both when creation fails and when the directory already exists.
    return new File(name).mkdirs();
  }
  
  public static void unzip(File sourceZipFile, File targetDirectory)
  {
    try
    {
      targetDirectory.mkdirs();
      FileInputStream zipFileInputStream = new FileInputStream(sourceZipFile);
      ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipFileInputStream));
      
      try
      {
        // Canonical paths resolve "..", "." and symbolic links before the containment check below.
        // Example: target /t and entry "../x" give /x, which is rejected. Appending the separator
        // keeps a sibling such as /t2/x from passing as a prefix match of /t.
        String targetPath = targetDirectory.getCanonicalPath();
        ZipEntry zipEntry;
        while((zipEntry = zipInputStream.getNextEntry()) != null)
        {
          String zipEntryName = zipEntry.getName();
          File zipEntryFile = new File(targetDirectory, zipEntryName);
          
          // reject entries that would be extracted outside the target directory
          String entryPath = zipEntryFile.getCanonicalPath();
          if(!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
            throw new BasicException("Zip entry outside target directory: {0}", zipEntryName).raise();
          
          if(zipEntry.isDirectory())
          {
            // File entries below open their target without creating parent directories. An archive
            // must therefore list a directory's entry before the files inside it, or the
            // FileNotFoundException surfaces as ExNotFound.
            zipEntryFile.mkdir();
          }
          else
          {
            FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
            try
            {
              byte[] data = new byte[StreamUtil.DefaultBuffSize];
              int readCount;
              // read returns -1 at the end of the current entry, not of the archive; getNextEntry
              // then moves to the next one.
              while ((readCount = zipInputStream.read(data, 0, data.length)) != -1) 
              {
                fileOutputStream.write(data, 0, readCount);
              }
            }
            finally
            {
              fileOutputStream.close();
            }
          }
        }
      }
      finally
      {
        // Closing the ZipInputStream also closes the buffered and file streams it wraps.
        zipInputStream.close();
      }
    }
    catch (FileNotFoundException e)
    {
      throw new ExNotFound(e).raise();
    }
    catch(IOException e)
    {
      throw new ExTransfer(e).raise();
    }
  }
  
  public static void unzip(String sourceZipPath, String targetDirectoryPath)
  {
    unzip(new File(sourceZipPath), new File(targetDirectoryPath));
  }
  
  /**
   * check a unicode file internally using BOM then read it 
   * @param filename
   * @return content of the file
   */
  public static String readUnicodeFile(String filename)
  {
    return readUnicodeFile(filename, null);
  }

  /**
  * check unicode filename internally using BOM then read it using provided or default encoding if there is no BOM within file
  * @param filename
  * @param charset
  * @return content of the file
  */
  public static String readUnicodeFile(String filename, Charset charset)
  {
    return readUnicodeFile(new File(filename), charset);
  }

  /**
  * check unicode file internally using BOM then read it using default encoding if there is no BOM within file
  * @param f
  * @return content of the file  
  */
  public static String readUnicodeFile(File f)
  {
    return FileUtil.readUnicodeFile(f, _defaultReadEncoding);
  }

  /**
  * check and read a unicode file  
  * @param f
  * @param charset
  * @return content of the file
  */
  public static String readUnicodeFile(File f, Charset charset)
  {
    BOMInputStream stream = null;

    try 
    {
      // With this constructor BOMInputStream recognises only the UTF-8 byte order mark and strips
      // it from the data it returns.
      stream = new BOMInputStream(new FileInputStream(f));
      
      //if there is no BOM we continue with readFile
      if (!stream.hasBOM()) 
      {
        // Without a mark the file is read again through readFile, which decodes with the caller's
        // charset, or by detection when that is null. The stream opened above is still closed in
        // finally.
        return readFile(f, charset);
      }

      // A detected mark overrides the charset argument, which is ignored on this path.
      charset = Charset.forName(stream.getBOMCharsetName());
      return StreamUtil.readAll(stream, charset);
    }
    catch(Exception ex) 
    {
      throw BasicException.wrap(ex).raise();
    }
    finally 
    {
      if(stream != null)
      {
        StreamUtil.close(stream);
      }
    }
  }
  
  /**
   * create a checksum/hash with sha-1 algorithm
   * @param content
   * @return hex representation of SHA-1 hash
   */
  public static String createChecksum(String content)
  {
    return createChecksum(content, CharsetDetector.DefaultCharset);
  }
  
  /**
   * create a checksum/hash with sha-1 algorithm if converting content into a byte array uses provided charset than it will generate same hash code even between different OS
   * @param content
   * @param charset
   * @return hex representation of SHA-1 hash
   */
  public static String createChecksum(String content, Charset charset)
  {
    try
    {
      // Encoding with an explicit charset gives the same bytes, and so the same hash, on every
      // platform.
      return createChecksum(content.getBytes(charset));
    } 
    catch(Exception ex)
    {
      throw new BasicException(ex, "failed calculating SHA-1 hash").raise();
    }
  }
  
  /**
   * create a checksum/hash with sha-1 algorithm 
   * @param data
   * @return hex representation of SHA-1 hash 
   */
  public static String createChecksum(byte[] data)
  {
    return createChecksum(data, "SHA-1");
  }
  
  /**
   * create checksum/hash with specific algorithm 
   * @param data
   * @param hashType
   * @return hex representation of the hash   
   */
  public static String createChecksum(byte[] data, String hashType)
  {
    try
    {
      // An unknown algorithm name makes getInstance throw, and that surfaces as BasicException.
      // The digest bytes are rendered as hex by StringUtil.convertToHex.
      MessageDigest md = MessageDigest.getInstance(hashType);
      md.update(data, 0, data.length);
      byte[] digest = md.digest();
      return StringUtil.convertToHex(digest); 
    } 
    catch(Exception ex)
    {
      throw new BasicException(ex, "failed calculating SHA-1 hash").raise();
    }
  }


  /**
   * Routes readFileData/writeFileData through the helper (e.g. a caching one); null reads the disk directly.
   */
  public static void setFileSystemHelper(FileSystemHelper helper)
  {
    _fileSystemHelper = helper;
  }

  /**
   * Shared static state that starts as null, meaning direct disk access. Only readFileData and the
   * four-argument writeFileData look at it.
   */
  private static FileSystemHelper _fileSystemHelper;

  /**
   * A new temporary directory's name: a file that does not exist yet (callers create it).
   */
  public static File createTmpFile(String prefix)
  {
    return createTmpFile(prefix, null);
  }

  public static File createTmpFile(String prefix, String suffix)
  {
    try
    {
      // createTempFile makes an empty file to reserve a unique name, and the delete leaves only
      // the name. With a null suffix the JDK appends ".tmp".
      File tmp = File.createTempFile(prefix, suffix);
      tmp.delete();
      return tmp;
    }
    catch (IOException e)
    {
      throw new BasicException(e, "Cannot create a temporary file").raise();
    }
  }

  public static void deleteFiles(File... files)
  {
    for (File file : files)
    {
      // Null entries are skipped, so callers can pass optional files straight through.
      if (file != null)
        delete(file);
    }
  }

  /**
   * Days since the file was last modified, with a fraction.
   */
  public static double getAgeDays(File file)
  {
    // The divisor is 86,400,000 ms per day; a file modified 36 hours ago gives 1.5. A missing file
    // has lastModified 0, so its age counts from the epoch.
    return (System.currentTimeMillis() - file.lastModified()) / (24.0 * 60 * 60 * 1000);
  }

  /**
   * The extension without its dot ("png"), or "" when the name has none.
   */
  public static String getExt(File file)
  {
    String name = file.getName();
    // Splitting at the last dot makes "a.tar.gz" give "gz", ".bashrc" give "bashrc" and "a." give
    // "".
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * A file beside the given one that does not exist yet: "a.pem" gives "a-1.pem", "a-2.pem", ...
   */
  public static File getUniqueFile(File file)
  {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // The split uses the last dot and the extension keeps its dot. "README" becomes base "README"
    // with empty ext, giving "README-1".
    String base = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot);
    File unique;
    // The counter starts at 1 and the given file's own name is never returned, even when that file
    // does not exist. A null parent resolves the candidates against the working directory.
    for (int i = 1; (unique = new File(file.getParentFile(), base + "-" + i + ext)).exists(); ++i)
      ;
    return unique;
  }

  /**
   * True when both files exist and hold the same bytes.
   */
  public static boolean match(File file1, File file2)
  {
    // Existence and length are compared first, so both files are read into memory only when their
    // sizes agree. Reads go through readFileData and therefore through any installed helper.
    return file1.isFile() && file2.isFile() && file1.length() == file2.length()
        && java.util.Arrays.equals(readFileData(file1), readFileData(file2));
  }
}
