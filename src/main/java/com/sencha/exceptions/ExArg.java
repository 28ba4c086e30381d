package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExArg extends BasicException {
    public ExArg(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExArg(Throwable ex) {
        super(ex);
    }

    public ExArg(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
