package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExCircularReference extends BasicException {
    public ExCircularReference() {
    }

    public ExCircularReference(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExCircularReference(Throwable ex) {
        super(ex);
    }

    public ExCircularReference(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
