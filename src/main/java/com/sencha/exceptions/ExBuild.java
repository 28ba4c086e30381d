package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExBuild extends BasicException {
    public ExBuild(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExBuild(Throwable ex) {
        super(ex);
    }

    public ExBuild(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
