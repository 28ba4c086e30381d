/*
 * Base for Ant compression tasks. srcFile names either a single file, written to outFile, or a
 * pattern with a '*'. For a pattern, the text before the star is the source directory, and each
 * matching entry is written into outDir under the same name. A file is skipped when its output is
 * at least as new, unless force is set. A subclass supplies two steps: beginCompress reads the
 * source and returns a state object, and finishCompress writes output using that object. The
 * reader is closed before the output file is opened.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class CompressTask<T> extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _charset;
    private boolean _force;
    private int _lineBreakColumn = -1;
    private String _outDir;
    private String _outFile;
    private String _srcFile;
    private String _header;
    private boolean _verbose;

    @Override
    public void doExecute()
    {
        final String srcFile = _srcFile;
        int wildcardPos = srcFile.indexOf('*');

        if (wildcardPos >= 0) {
            // counters[0] counts files compressed and counters[1] counts files matched. An array
            // is used so the anonymous filter can update them.
            final int[] counters = new int[] {
                0,0
            };
            final File outDir = new File(_outDir);
            final File srcDir = new File(srcFile.substring(0, wildcardPos));
            // The text from the star on becomes a regular expression, with each star turned into
            // ".*"; a name must match it as a whole.
            final Pattern regex = Pattern.compile(".*" + srcFile.substring(wildcardPos)
                .replaceAll("\\.","\\.")
                .replaceAll("\\*", ".*")
            );

            // The filter does all the work as a side effect and returns false, so list collects no
            // names; only entries directly inside srcDir are seen.
            srcDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (regex.matcher(name).matches()) {
                        if (compressIf(new File(srcDir, name), new File(outDir, name))) {
                            ++counters[0];
                        }
                        ++counters[1];
                    }
                    return false;
                }
            });
            // With 5 matches and 3 compressed, this logs "Compressed 3 of 5 (2 up to date)".
            _logger.info("Compressed {} of {} ({} up to date)", counters[0], counters[1], counters[1] - counters[0]);
        } else {
            compressIf(new File(srcFile), new File(_outFile));
        }
    }

    public String getCharset() {
        return _charset;
    }

    public void setCharset(String charset) {
        _charset = charset;
    }

    public void setForce(boolean b) {
        _force = b;
    }

    public void setHeader(String header) {
        _header = header;
    }

    public int getLineBreak() {
        return _lineBreakColumn;
    }

    public void setLineBreak(int column) {
        _lineBreakColumn = column;
    }

    public void setOutDir(String outDir) {
        _outDir = outDir;
    }

    public void setOutFile(String outFile) {
        _outFile = outFile;
    }

    public void setSrcFile(String srcFile) {
        _srcFile = srcFile;
        if (_outFile == null) {
            // while it's true this defaults to srcFile
            // we must capture it now since subsequent
            // calls to setSrcFile will change srcFile
            _outFile = srcFile;
        }
    }

    public boolean getVerbose() {
        return _verbose;
    }

    public void setVerbose(boolean b) {
        _verbose = b;
    }

    protected abstract T beginCompress(InputStreamReader reader) throws Exception;

    protected abstract void finishCompress(OutputStreamWriter writer, T context) throws Exception;

    private boolean compressIf(File srcFile, File outFile)
    {
        // Equal timestamps count as up to date. A missing output file reports 0, so any existing
        // source is newer than it.
        if (!_force && srcFile.lastModified() <= outFile.lastModified()) {
            if (_verbose) {
                _logger.debug("outfile is up to date ({})", outFile);
            }
            return false;
        }

        compress(srcFile, outFile);
        return true;
    }

    private void compress(File srcFile, File outFile)
    {
        String charset = _charset;
        // An unset or unsupported charset falls back to UTF-8 for both reading and writing.
        if (charset == null || !Charset.isSupported(charset)) {
            charset = "UTF-8";
        }
        if (_verbose) {
            _logger.debug("Charset {}", charset);
        }

        InputStreamReader reader = null;
        OutputStreamWriter writer = null;

        try {
            long initialSize = srcFile.length();

            reader = createInputStreamReader(srcFile, charset);
            _logger.info("srcfile: {} ({} bytes)", srcFile, initialSize);

            T compressor = beginCompress(reader);

            // The source is fully consumed by beginCompress before the output is opened, so the
            // output file may be the same file as the source.
            close(reader);
            reader = null;

            writer = createOutputStreamWriter(outFile, charset);
            _logger.info("outfile: {}", outFile);

            // The header goes inside a block comment before the compressed text.
            if (_header != null) {
                writer.write("/*\n" + _header + "\n*/\n");
            }

            finishCompress(writer, compressor);

            close(writer);
            writer = null;

            long finalSize = outFile.length();

            // For 1000 bytes in and 250 out, 750 bytes are saved; round(0.75 * 1000) / 10 gives 75
            // in long arithmetic, a whole percent.
            long savings = Math.round(((initialSize - finalSize)/(double)initialSize) * 1000)/10;
            _logger.info("Compressed size {} bytes. Saved {} bytes ({} %)",
                    finalSize, (initialSize - finalSize), savings);

        } catch (Exception e) {
            // The failure is logged and reported through fireBuildFinished rather than rethrown,
            // so a pattern run goes on to the next matching file.
            _logger.error("Compress failed: {}", e.getMessage());
            getProject().fireBuildFinished(e);
        } finally {
            // Each stream is set to null after its normal close, so these calls only matter when
            // an exception left one open.
            close(reader);
            close(writer);
        }
    }
}
