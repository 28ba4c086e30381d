package com.sencha.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Scratch images to draw into, reused once released: {@link #get} hands out an image at least as large as
 * asked, cleared.
 */
public class ImagePool {
    public class Entry {
        public BufferedImage getImage() {
            return _image;
        }

        public void release() {
            synchronized (ImagePool.this) {
                _free.add(this);
            }
        }

        private Entry(BufferedImage image) {
            _image = image;
        }

        private final BufferedImage _image;
    }

    public synchronized Entry get(int width, int height) {
        for (Entry entry : _free) {
            BufferedImage image = entry.getImage();
            if (image.getWidth() >= width && image.getHeight() >= height) {
                _free.remove(entry);
                image.setRGB(0, 0, image.getWidth(), image.getHeight(),
                        new int[image.getWidth() * image.getHeight()], 0, image.getWidth());
                return entry;
            }
        }
        return new Entry(new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB));
    }

    private final List<Entry> _free = new ArrayList<Entry>();
}
