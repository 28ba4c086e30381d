package com.sencha.util;

/**
 * A class whose text form is written by {@link #stringify(StringBuilder)}.
 */
public abstract class Stringifiable {
    public abstract StringBuilder stringify(StringBuilder out);

    @Override
    public String toString() {
        return stringify(new StringBuilder()).toString();
    }
}
