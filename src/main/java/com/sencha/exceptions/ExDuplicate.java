package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExDuplicate extends BasicException {
    public ExDuplicate(String message, Object... messageArgs) {
        super(message, messageArgs);
    }
}
