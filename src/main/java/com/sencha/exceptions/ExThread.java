package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExThread extends BasicException {
    public ExThread(Throwable ex) {
        super(ex);
    }

    public ExThread(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
