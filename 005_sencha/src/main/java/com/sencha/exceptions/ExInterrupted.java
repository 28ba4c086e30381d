package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExInterrupted extends BasicException {
    public ExInterrupted() {
    }

    public ExInterrupted(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExInterrupted(Throwable ex) {
        super(ex);
    }

    public ExInterrupted(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
