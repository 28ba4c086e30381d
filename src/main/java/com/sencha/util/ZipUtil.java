package com.sencha.util;

import com.sencha.exceptions.ExFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads, rewrites and unpacks zip files, and packs bytes with deflate.
 */
public final class ZipUtil {
    /**
     * Called with each entry of a zip in order; returning false stops the reading.
     */
    public interface Reader {
        public boolean onEntry(ZipInputStream zipIn, ZipEntry entry);

        public void finish();
    }

    /**
     * Called with each entry of a zip being rewritten: an entry is kept only when {@link EntryWriter#replace} is
     * called for it. {@link #finish} may append new entries.
     */
    public interface Updater {
        public void onEntry(EntryWriter writer);

        public void finish(EntryWriter writer);
    }

    public static class EntryWriter {
        public String getName() {
            return _entry == null ? null : _entry.getName();
        }

        /**
         * The current entry's content as it stands in the original zip.
         */
        public InputStream getEntityStream() {
            return _zipIn;
        }

        /**
         * Writes the current entry into the new zip with this content.
         */
        public void replace(byte[] data) {
            write(getName(), data);
        }

        /**
         * Adds a new entry to the new zip.
         */
        public void append(String name, String content) {
            write(name, StringUtil.getBytes(content));
        }

        private void write(String name, byte[] data) {
            try {
                _zipOut.putNextEntry(new ZipEntry(name));
                _zipOut.write(data);
                _zipOut.closeEntry();
            } catch (IOException ex) {
                throw new ExFile(ex, "Cannot write zip entry \"{0}\"", name).raise();
            }
        }

        private ZipInputStream _zipIn;
        private ZipOutputStream _zipOut;
        private ZipEntry _entry;
    }

    public static void read(File zip, Reader reader) {
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null && reader.onEntry(zipIn, entry)) {
                // each entry is handed to the reader
            }
            reader.finish();
        } catch (IOException ex) {
            throw new ExFile(ex, "Cannot read zip file \"{0}\"", zip).raise();
        } finally {
            StreamUtil.close(zipIn);
        }
    }

    /**
     * The text of one entry, or null when the zip has no such entry.
     */
    public static String readEntry(File zip, final String entryName) {
        final String[] content = new String[1];
        read(zip, new Reader() {
            @Override
            public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                if (entry.getName().equals(entryName)) {
                    content[0] = new String(StreamUtil.readAllData(zipIn), StandardCharsets.UTF_8);
                    return false;
                }
                return true;
            }

            @Override
            public void finish() {
            }
        });
        return content[0];
    }

    /**
     * Rewrites the zip through the updater (into a temporary file that then replaces it).
     */
    public static void update(File zip, Updater updater) {
        File tmp = new File(zip.getPath() + ".tmp");
        EntryWriter writer = new EntryWriter();
        try {
            writer._zipIn = new ZipInputStream(new FileInputStream(zip));
            writer._zipOut = new ZipOutputStream(new FileOutputStream(tmp));
            while ((writer._entry = writer._zipIn.getNextEntry()) != null) {
                updater.onEntry(writer);
            }
            writer._entry = null;
            updater.finish(writer);
        } catch (IOException ex) {
            throw new ExFile(ex, "Cannot update zip file \"{0}\"", zip).raise();
        } finally {
            StreamUtil.close(writer._zipIn);
            StreamUtil.close(writer._zipOut);
        }
        if (!zip.delete() || !tmp.renameTo(zip)) {
            throw new ExFile("Cannot replace zip file \"{0}\"", zip).raise();
        }
    }

    /**
     * Unpacks every entry of the zip into the folder.
     */
    public static void unzip(File zip, final File dir) {
        read(zip, new Reader() {
            @Override
            public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                File file = new File(dir, entry.getName());
                String dirPath = PathUtil.getCanonicalPath(dir);
                String filePath = PathUtil.getCanonicalPath(file);
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                    throw new ExFile("Zip entry \"{0}\" lies outside the target folder", entry.getName()).raise();
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    StreamUtil.copyAll(zipIn, file);
                }
                return true;
            }

            @Override
            public void finish() {
            }
        });
    }

    public static byte[] deflate(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
            deflater.write(data);
            deflater.close();
        } catch (IOException ex) {
            throw new ExFile(ex, "Cannot deflate data").raise();
        }
        return out.toByteArray();
    }

    public static byte[] inflate(byte[] data) {
        return StreamUtil.readAllData(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    private ZipUtil() {
    }
}
