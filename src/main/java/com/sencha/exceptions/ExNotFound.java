package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExNotFound extends BasicException {
    public ExNotFound(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExNotFound(Throwable ex) {
        super(ex);
    }

    public ExNotFound(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
