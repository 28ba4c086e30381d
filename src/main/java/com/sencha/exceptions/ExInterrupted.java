package com.sencha.exceptions;

/**
 * A {@link BasicException} raised by name; it adds nothing but its type.
 */
public class ExInterrupted extends BasicException {
    public ExInterrupted() {
    }
}
