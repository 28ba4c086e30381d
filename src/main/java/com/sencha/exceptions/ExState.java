package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExState extends BasicException {
    public ExState(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExState(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
