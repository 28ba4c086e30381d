package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExScript extends BasicException {
    public ExScript(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
