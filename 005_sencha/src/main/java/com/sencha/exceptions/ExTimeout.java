package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExTimeout extends BasicException {
    public ExTimeout() {
    }

    public ExTimeout(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExTimeout(Throwable ex) {
        super(ex);
    }

    public ExTimeout(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
