package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExTemplate extends BasicException {
    public ExTemplate(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExTemplate(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
