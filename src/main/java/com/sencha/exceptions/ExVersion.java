package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExVersion extends BasicException {
    public ExVersion(String message, Object... messageArgs) {
        super(message, messageArgs);
    }
}
