package com.sencha.util.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of a responder handler that receives the request body: as the raw
 * {@link java.io.InputStream}, a {@link java.io.Reader}, the text or bytes, or else the object the
 * body's JSON describes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Body {
}
