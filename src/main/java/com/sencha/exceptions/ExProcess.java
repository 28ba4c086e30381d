package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExProcess extends BasicException {
    public ExProcess(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExProcess(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
