package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExTimeout extends BasicException {
    public ExTimeout() {
    }

    public ExTimeout(String message, Object... messageArgs) {
        super(message, messageArgs);
    }
}
