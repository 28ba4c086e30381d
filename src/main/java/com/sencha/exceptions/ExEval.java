package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExEval extends BasicException {
    public ExEval(String message, Object... messageArgs) {
        super(message, messageArgs);
    }

    public ExEval(Throwable ex) {
        super(ex);
    }
}
