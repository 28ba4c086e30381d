package com.sencha.util;

/**
 * An object that holds a {@link Configuration}, applied with {@link Configuration#applyTo(Object...)}.
 */
public interface Configurable {
    public Configuration getConfiguration();

    public void setConfiguration(Configuration config);
}
