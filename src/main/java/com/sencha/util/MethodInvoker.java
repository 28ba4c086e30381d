package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;

/**
 * Calls one method reflectively. A {@link Planner} says, once per method, where each parameter
 * gets its value: from the context of the call (such as the request), or else, in order, from the
 * positional values of the call (such as the remaining path segments of a URL), converted to the
 * parameter's type.
 *
 * @param <R> The type the method returns.
 * @param <O> The type of the object the method is called on.
 */
public class MethodInvoker<R, O> {
    /**
     * Decides where the value of each parameter comes from.
     */
    public interface Planner {
        /**
         * Plans one parameter.
         *
         * @param method        The method.
         * @param index         The parameter's 0-based index.
         *
         * @return The source of its value, or {@code null} if it takes the next positional value.
         */
        Source plan(Method method, int index);
    }

    /**
     * Produces the value of one parameter from the context of a call.
     */
    public interface Source {
        Object get(Object context);
    }

    /**
     * The object and the argument values of one call.
     */
    public class Arguments {
        Arguments(O owner, Object[] values) {
            _owner = owner;
            _values = values;
        }

        public O getOwner() {
            return _owner;
        }

        public Object[] getValues() {
            return _values;
        }

        private final O _owner;
        private final Object[] _values;
    }

    /**
     * Creates an invoker for the method, planning its parameters.
     *
     * @param method        The method to call.
     * @param planner       The planner for its parameters.
     */
    public MethodInvoker(Method method, Planner planner) {
        _method = method;
        _types = method.getParameterTypes();
        _sources = new Source[_types.length];

        for (int i = 0; i < _types.length; ++i) {
            _sources[i] = planner.plan(method, i);
            if (_sources[i] == null) {
                _positional = true;
            }
        }

        // Handlers are often public methods of classes that are not, such as anonymous ones.
        _method.setAccessible(true);
    }

    public Method getMethod() {
        return _method;
    }

    /**
     * Returns {@code true} if any parameter takes a positional value.
     */
    public boolean isPositional() {
        return _positional;
    }

    /**
     * Creates the arguments for a call without context or positional values.
     *
     * @param owner         The object to call the method on.
     *
     * @return The arguments.
     */
    public Arguments createArguments(O owner) {
        return createArguments(null, owner, Collections.emptyIterator());
    }

    /**
     * Creates the arguments for a call.
     *
     * @param context       The context the planned sources read.
     * @param owner         The object to call the method on.
     * @param positional    The positional values; only those used are consumed.
     *
     * @return The arguments.
     */
    public Arguments createArguments(Object context, O owner, Iterator<?> positional) {
        Object[] values = new Object[_types.length];

        for (int i = 0; i < _types.length; ++i) {
            Class<?> type = _types[i];

            if (_sources[i] != null) {
                values[i] = _sources[i].get(context);
            } else {
                values[i] = positional.hasNext()
                        ? Converter.convert(positional.next(), type)
                        : null;
                if ((values[i] == null) && type.isPrimitive()) {
                    throw new ExArg("Missing value for parameter {0} of {1}",
                            i + 1, _method.getName()).raise();
                }
            }
        }

        return new Arguments(owner, values);
    }

    /**
     * Calls the method. An exception it throws is raised as is (wrapped if it is checked).
     *
     * @param args          The arguments from {@link #createArguments}.
     *
     * @return The method's result.
     */
    @SuppressWarnings("unchecked")
    public R apply(Arguments args) {
        try {
            return (R) _method.invoke(args.getOwner(), args.getValues());
        } catch (InvocationTargetException ex) {
            throw BasicException.raise(ex.getCause());
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
    }

    private final Method _method;
    private final Class<?>[] _types;
    private final Source[] _sources;
    private boolean _positional;
}
