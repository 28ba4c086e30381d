/*
 * Caches file contents in a map keyed by canonical path. readFileData finds or creates an entry,
 * and the entry returns its stored bytes while the file's modification time still matches the
 * recorded one, otherwise it rereads through the base class. Each entry copies the static
 * DEFAILT_THRESHOLD when it is created. setMaxSizeThreshold changes that shared static and then
 * clears this instance's map, so entries created afterwards use the new value.
 */
package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class CachingFileSystemHelper extends BasicFileSystemHelper {
  public final void setMaxSizeThreshold(long threshold) {
    DEFAILT_THRESHOLD = threshold;
    clear();
  }

  public FileCacheEntry getEntry(File file) {
    String path = PathUtil.getCanonicalPath(file);
    FileCacheEntry entry;

    if (_fileCache.containsKey(path)) {
      entry = _fileCache.get(path);
    } else {
      entry = new FileCacheEntry(new File(path));
      _fileCache.put(path, entry);
    }
    return entry;
  }

  @Override
  public byte[] readFileData(File file) {
    FileCacheEntry entry = getEntry(file);

    return entry.getData();
  }

  public void clear() {
    _fileCache.clear();
  }

  public class FileCacheEntry {
    private byte[] _data;
    private long _lastModified = 0L;
    private File _file;
    private long _threshold;

    public FileCacheEntry(File file) {
      this(file, DEFAILT_THRESHOLD);
    }

    public FileCacheEntry(File file, long threshold) {
      _file = file;
      _threshold = threshold;
    }

    public byte[] getData() {
      if (_data != null && _file.lastModified() == _lastModified) {
        return _data;
      } else {
        byte[] data = readRawData(_file);

        // Only strictly smaller reads are kept. With the default of 1024*1024, a 1,048,575-byte
        // file is cached, while a 1,048,576-byte file is reread and returned on every call.
        if (data.length < _threshold) {
          if (_logger.isTraceEnabled()) {
            _logger.trace("updating cache entry for {}", _file.getAbsolutePath());
          }

          _data = data;
          _lastModified = _file.lastModified();
        }
        return data;
      }
    }
  }

  private byte[] readRawData(File file) {
    return super.readFileData(file);
  }

  private static final Logger _logger = SenchaLogManager.getLogger();

  public static long DEFAILT_THRESHOLD = 1024 * 1024;
  private Map<String, FileCacheEntry> _fileCache = new HashMap<String, FileCacheEntry>();
  private long _threshold;
}
