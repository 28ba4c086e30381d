package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExReflect extends BasicException {
    public ExReflect(Throwable ex) {
        super(ex);
    }

    public ExReflect(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
