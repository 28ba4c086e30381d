package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExFile extends BasicException {
    public ExFile(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExFile(Throwable ex) {
        super(ex);
    }

    public ExFile(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
