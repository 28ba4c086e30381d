package com.sencha.util.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

/**
 * Turns the content a responder produced into the body of the response.
 */
public interface OutputFormatter {
    /**
     * Prepares the content for writing.
     *
     * @param content       The response content (possibly {@code null}).
     *
     * @return The wrapper that writes it: a {@link BinaryWrapper} or a {@link PrintWrapper}.
     */
    Wrapper wrap(Object content);

    /**
     * Returns the content type of the response.
     *
     * @return The mime type, or {@code null} to send none.
     */
    String getMimeType();

    /**
     * Content ready to be written.
     */
    interface Wrapper {
        /**
         * Returns the size of the body in bytes.
         *
         * @return The size, or 0 if it is not known ahead.
         */
        int getSize();
    }

    /**
     * Content written as bytes.
     */
    interface BinaryWrapper extends Wrapper {
        void writeTo(ServletOutputStream out) throws IOException;
    }

    /**
     * Content written as text.
     */
    interface PrintWrapper extends Wrapper {
        void writeTo(PrintWriter out) throws IOException;
    }
}
