package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExSlice extends BasicException {
    public ExSlice(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
