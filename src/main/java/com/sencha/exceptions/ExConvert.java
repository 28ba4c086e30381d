package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExConvert extends BasicException {
    public ExConvert(String message, Object... messageArgs) {
        super(message, messageArgs);
    }
}
