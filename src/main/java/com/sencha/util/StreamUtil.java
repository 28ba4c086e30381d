/*
 * Static helpers that read, write and copy streams, files and URLs, raising I/O failures as
 * ExNotFound, ExTransfer or a wrapped BasicException. Reads with no charset given decode through
 * CharsetDetector, and readers and writers opened on files default to
 * CharsetDetector.DefaultCharset. Most copying funnels into copyStreams, which uses a file-channel
 * transfer when both ends are file streams and a buffered loop otherwise. Ownership differs by
 * method: the AndClose readers close their input, the file-opening helpers close what they opened
 * when setup fails, and copyAll closes what its Close argument names.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

public class StreamUtil
{
    public final static Logger _logger = SenchaLogManager.getLogger();
    /**
     * Public and mutable; a change affects only buffers allocated afterwards in copyReaderToWriter
     * and copyStreams, which allocate 102400 chars or bytes by default.
     */
    public static int DefaultBuffSize = 100 * 1024;

    private static final Charset _defaultReadEncoding;
    private static final Charset _defaultWriteEncoding;

    static {
        _defaultReadEncoding = CharsetDetector.DefaultCharset;
        _defaultWriteEncoding = CharsetDetector.DefaultCharset;
    }

    public static String[] readLines(URL url)
    {
        return readLines(url, null);
    }

    public static String[] readLines(URL url, Transform<String> xform)
    {
        try {
            // The stream opened from the URL is closed by readLinesAndClose, and a missing
            // resource surfaces as ExNotFound naming the URL.
            return readLinesAndClose(url.openStream(), xform);
        } catch (FileNotFoundException ex) {
            throw new ExNotFound(ex, "Cannot read \"{0}\"", url.toString()).raise();
        } catch (Exception ex) {
            throw BasicException.wrap(ex).raise();
        }
    }

    public static String[] readLinesAndClose(InputStream stream)
    {
        return readLinesAndClose(stream, null);
    }

    public static String[] readLinesAndClose(InputStream stream, Transform<String> xform)
    {
        try {
            // This reader takes no charset, so lines are decoded with the platform default rather
            // than _defaultReadEncoding.
            Reader reader = new InputStreamReader(stream);
            BufferedReader bufReader = new BufferedReader(reader);
            ArrayList<String> lines = new ArrayList<String>();
            for (;;) {
                String line = bufReader.readLine();
                if (line == null) break;
                String str = line;
                if (xform != null) {
                    // A transform that returns null drops that line, so a transform returning null
                    // for lines starting with "#" leaves only the other lines.
                    str = xform.transform(line);
                    if (str == null) continue;
                }
                lines.add(str);
            }
            return lines.toArray(new String[0]);
        } catch (Exception ex) {
            throw BasicException.wrap(ex).raise();
        } finally {
            // Runs on success and on failure, so the caller never has to close the stream passed
            // in.
            close(stream);
        }
    }

    public static void close(InputStream stream)
    {
        if (stream != null) {
            try {
                // The close helpers swallow exceptions so they can run in finally blocks without
                // hiding the exception that is already propagating.
                stream.close();
            } catch (Exception ex) {}
        }
    }

    public static void close(OutputStream stream)
    {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (Exception ex) {}
        }
    }

    public static void close(Reader reader)
    {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ex) {}
        }
    }

    public static void close(Writer writer)
    {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ex) {}
        }
    }

    public static InputStreamReader createInputStreamReader(InputStream stream,
        Charset charset, boolean closeOnFail)
    {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(stream, charset);
        } finally {
            // Only when the reader constructor throws does reader stay null, so the stream is
            // closed before the exception leaves; on success the returned reader owns the stream.
            if (closeOnFail && reader == null) {
                close(stream);
            }
        }
        return reader;
    }

    public static InputStreamReader createInputStreamReader(InputStream stream,
        boolean closeOnFail)
    {
        return createInputStreamReader(stream, _defaultReadEncoding, closeOnFail);
    }

    public static InputStreamReader createInputStreamReader(File file,
        Charset charset)
    {
        try {
            return createInputStreamReader(
                new FileInputStream(file), charset, true);
        } catch (FileNotFoundException ex) {
            // Opening the file failed, so nothing is open and the only work is mapping the error
            // to ExNotFound.
            throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
        }
    }

    public static InputStreamReader createInputStreamReader(File file)
    {
        return createInputStreamReader(file, _defaultReadEncoding);
    }

    public static OutputStreamWriter createOutputStreamWriter(File file,
        Charset charset)
    {
        return createOutputStreamWriter(file, charset, false);
    }

    public static OutputStreamWriter createOutputStreamWriter(File file,
        Charset charset, boolean append)
    {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;

        try {
            stream = new FileOutputStream(file, append);
            writer = new OutputStreamWriter(stream, charset);
        } catch (FileNotFoundException ex) {
            throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
        } finally {
            // If the writer could not be built the open file stream is closed here; when the file
            // itself failed to open, stream is null and close ignores it.
            if (writer == null) {
                close(stream);
            }
        }

        return writer;
    }

    public static OutputStreamWriter createOutputStreamWriter(File file)
    {
        return createOutputStreamWriter(file, _defaultWriteEncoding);
    }

    public static void copyReaderToWriter(InputStreamReader input, Writer output)
    {
        try {
            char[] buff = new char[DefaultBuffSize];
            int read = 0;

            // Copies until read reports end of stream; neither side is flushed or closed here, so
            // the caller owns both.
            while ((read = input.read(buff)) > 0) {
                output.write(buff, 0, read);
            }
        } catch (Exception ex) {
            throw new ExTransfer(ex).raise();
        }
    }

    public static void copyStreams(InputStream input, OutputStream output)
    {
        FileInputStream  inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // With two file streams the whole input file is transferred by channel from position 0
            // up to its size, and the finally block then closes both streams; the buffered path
            // leaves both open.
            if (input instanceof FileInputStream && output instanceof FileOutputStream) {
                inputStream = (FileInputStream )input;
                outputStream = (FileOutputStream)output;

                FileChannel  inputChannel = inputStream.getChannel();
                inputChannel.transferTo(
                    0, inputChannel.size(), outputStream.getChannel());
            } else {
                byte[] buff = new byte[DefaultBuffSize];
                int read = 0;

                while ((read = input.read(buff)) > 0) {
                    output.write(buff, 0, read);
                }
            }

        } catch (Exception ex) {
            throw new ExTransfer(ex).raise();
        } finally {
            if (inputStream != null) {
                close(inputStream);
            }
            if (outputStream != null) {
                close(outputStream);
            }
        }
    }

    public static String readAll(URL url)
    {
        InputStream stream = null;
        try {
            stream = url.openStream();
            // No charset is passed, so the bytes go through CharsetDetector; the stream opened
            // here is closed in finally whichever way the read ends.
            return readAll(stream);
        } catch (FileNotFoundException ex) {
            throw new ExNotFound(ex, "Not found: {0}", url.toString()).raise();
        } catch (Exception ex) {
            throw new ExTransfer(ex).raise();
        } finally {
            close(stream);
        }
    }

    public static String readAll(InputStream stream)
    {
        return readAll(stream, null);
    }

    public static String readAll(InputStream stream, Charset charset)
    {
        if (charset == null) {
            // A null charset means the decoding is chosen by CharsetDetector.decodeBytes instead
            // of a fixed encoding.
            return CharsetDetector.decodeBytes(readAllData(stream));
        } else {
            return new String(readAllData(stream), charset);
        }
    }

    public static byte[] readAllData(InputStream stream)
    {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // The output is not a file stream, so copyStreams takes the buffered path and leaves
            // the input open for the caller.
            copyStreams(stream, out);
            return out.toByteArray();

        } catch (Exception ex) {
            throw new ExTransfer(ex).raise();
        } finally {
            if (out != null) {
                close(out);
            }
        }
    }

    /**
     * Which streams copyAll closes when it is done.
     */
    public enum Close {
        NONE, INPUT, OUTPUT, BOTH
    }

    /**
     * Copies everything from input to output, then closes the streams that close names.
     */
    public static void copyAll(InputStream input, OutputStream output, Close close)
    {
        try {
            copyStreams(input, output);
            // Flushes even when close is NONE or INPUT so the copied data reaches the output.
            output.flush();
        } catch (IOException ex) {
            throw new ExTransfer(ex).raise();
        } finally {
            // Closing happens in finally, so the named streams close even when copying throws.
            if (close == Close.INPUT || close == Close.BOTH) {
                close(input);
            }
            if (close == Close.OUTPUT || close == Close.BOTH) {
                close(output);
            }
        }
    }

    /**
     * Writes everything from input into the file, which is closed; input is closed as close says.
     */
    public static void copyAll(InputStream input, File file, Close close)
    {
        // Opens with append false, so any existing file content is replaced.
        OutputStream output = openFileOutput(file, false);
        try {
            copyAll(input, output, close);
        } finally {
            // Closes the file even when close is NONE or INPUT; closing again after copyAll
            // already did is absorbed by the quiet close helper.
            close(output);
        }
    }

    /**
     * Writes the current entry of a zip stream into the file; the zip stream stays open for its next entry.
     */
    public static void copyAll(ZipInputStream input, File file)
    {
        // NONE keeps the zip stream open for getNextEntry; copying stops at the end of the current
        // entry because ZipInputStream reports end of stream there.
        copyAll(input, file, Close.NONE);
    }

    public static String readAllAndClose(InputStream stream)
    {
        try {
            return readAll(stream);
        } finally {
            // readAll on a stream leaves it open, so this wrapper adds the close.
            close(stream);
        }
    }

    public static OutputStream openFileOutput(File file, boolean append)
    {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException ex) {
            // A missing directory or denied access raises FileNotFoundException, an IOException,
            // and so becomes ExTransfer naming the file.
            throw new ExTransfer(ex, "Cannot write \"{0}\"", file).raise();
        }
    }
}
