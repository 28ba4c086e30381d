package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExDenied extends BasicException {
    public ExDenied(Throwable ex) {
        super(ex);
    }
}
