package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExTransfer extends BasicException {
    public ExTransfer(Throwable ex) {
        super(ex);
    }

    public ExTransfer(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
