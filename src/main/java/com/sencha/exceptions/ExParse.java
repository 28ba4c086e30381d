package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExParse extends BasicException {
    public ExParse(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExParse(Throwable ex) {
        super(ex);
    }

    public ExParse(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
