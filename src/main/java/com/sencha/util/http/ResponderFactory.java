package com.sencha.util.http;

/**
 * A responder whose children are not known ahead, such as the files of a folder. When no
 * {@code createXxx} method matches a path segment, {@link BasicResponder} asks this for the child.
 */
public interface ResponderFactory {
    /**
     * Returns the responder for the named child.
     *
     * @param name          The path segment.
     *
     * @return The responder, or {@code null} if there is no such child.
     */
    Responder getResponder(String name);
}
