package com.sencha.util.http;

import com.sencha.util.JsonUtil;
import com.sencha.util.MethodInvoker;
import com.sencha.util.http.annotations.Body;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Plans the parameters of responder methods: a {@link Responder.Context} parameter gets the
 * request context, a {@link Body} parameter the request body, and any other parameter takes the
 * next remaining path segment.
 */
public class ContextPlanner implements MethodInvoker.Planner {
    /**
     * The shared instance; the planner holds no state.
     */
    public static final ContextPlanner Instance = new ContextPlanner();

    @Override
    public MethodInvoker.Source plan(Method method, int index) {
        final Class<?> type = method.getParameterTypes()[index];
        final Type genericType = method.getGenericParameterTypes()[index];

        if (Responder.Context.class.isAssignableFrom(type)) {
            return new MethodInvoker.Source() {
                @Override
                public Object get(Object context) {
                    return context;
                }
            };
        }

        if (isBody(method.getParameterAnnotations()[index])) {
            return new MethodInvoker.Source() {
                @Override
                public Object get(Object context) {
                    return (context == null) ? null : readBody((Responder.Context) context, type, genericType);
                }
            };
        }

        return null;
    }

    private static boolean isBody(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Body) {
                return true;
            }
        }
        return false;
    }

    /*
     * Reads the request body as the parameter type asks: the raw stream, or the object its JSON
     * (UTF-8) describes. An empty JSON body gives null.
     */
    private static Object readBody(Responder.Context context, Class<?> type, Type genericType) {
        InputStream input = context.getRequestInputStream();

        if (InputStream.class.equals(type)) {
            return input;
        }
        return JsonUtil.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), genericType);
    }
}
