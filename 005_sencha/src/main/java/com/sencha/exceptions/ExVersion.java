package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExVersion extends BasicException {
    public ExVersion() {
    }

    public ExVersion(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExVersion(Throwable ex) {
        super(ex);
    }

    public ExVersion(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
