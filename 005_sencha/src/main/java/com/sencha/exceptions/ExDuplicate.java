package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExDuplicate extends BasicException {
    public ExDuplicate() {
    }

    public ExDuplicate(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExDuplicate(Throwable ex) {
        super(ex);
    }

    public ExDuplicate(Throwable ex, String message, Object... messageArgs) {
        super(ex, message, messageArgs);
    }
}
