package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExDenied extends BasicException {
    public ExDenied() {
    }

    public ExDenied(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExDenied(Throwable ex) {
        super(ex);
    }

    public ExDenied(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
