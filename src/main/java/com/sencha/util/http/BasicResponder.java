package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BeanInfoCache;
import com.sencha.util.MethodInvoker;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Base class for a general-purpose {@link Responder}. This implementation
 * matches children to factory methods and handles requests using handler
 * methods found by naming convention.
 * <p>
 * Classes create child instances using methods that are named
 * {@code createXxxYyyy} (or that carry an {@link Alias} annotation) and that
 * return a {@link Responder}. {@code XxxYyyy} is the component of the URL
 * that the method handles. {@code CamelCase} is converted into
 * {@code camel-case}, for example.
 * <p>
 * Methods that handle a specific HTTP verb are named {@code handle}
 * followed by the action name, for example {@code handleGet}.
 */
public class BasicResponder implements Responder {
    /**
     * Default constructor.
     */
    public BasicResponder() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Responder parent, String name) {
        _name = name;
        _parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatch(Context context) {
        // Each call either handles the request here or consumes one path segment and recurses into
        // a newly created child. A path a/b/c therefore walks root, a, b and c in turn.
        Meta meta = getMeta();
        Handler handler = meta.getHandler(context.getAction().getName());
        Resource res = context.peekPath();

        // A positional handler takes the remaining path segments as its arguments. So it handles
        // the request here instead of descending, even when segments remain.
        if ((res == null) ||
            ((handler != null) && handler.isPositional())) {

            // _context is set only for the length of the request and is cleared in finally.
            // getRequestContext therefore returns null outside dispatch, including after a handler
            // throws.
            _context = context;
            try {
                configure();

                if (handler == null) {
                    handleRequest();
                } else {
                    Object ret = handler.dispatch(context, this);
                    // A null return leaves in place whatever content the handler set on the
                    // context itself.
                    if (ret != null) {
                        context.setContent(ret);
                    }
                }
            } finally {
                _context = null;
            }
        } else {
            // descend reads the peeked segment, which is popped only after a child matched. The
            // not-found message from getCurrentPath therefore still ends with the unmatched
            // segment.
            Responder child = descend(res);
            if (child == null) {
                throw new ExNotFound(
                    "No such resource: {0}",
                    context.getCurrentPath());
            }
            // Popping here makes prevPath the child's own segment, which configure reads to find
            // the format suffix.
            context.popPath();
            child.dispatch(context);
        }
    }

    /**
     * Returns the context for this responder. This is valid only when
     * fulfilling the current request.
     *
     * @return The context object or <code>null</code>.
     */
    public Context getRequestContext() {
        return _context;
    }

    /**
     * Returns this responder's name.
     *
     * @return The name.
     */
    @Override
    public String getName() {
        return _name;
    }

    /**
     * Returns this responder's parent.
     *
     * @return The parent or <code>null</code> for the root.
     */
    @Override
    public Responder getParent() {
        return _parent;
    }

    /**
     * Returns the action name for the given method. The scan rules are as
     * follows:
     * <uL>
     * <li>Return the part of the method name that follows "handle",
     *     upper-cased. For example: {@code handleGet} gives {@code GET}.</li>
     * <li>Return {@code null} if the name does not start with "handle"
     *     followed by an upper-case character.</li>
     * </uL>
     *
     * @param method        The method to test.
     *
     * @return The action name or {@code null}
     */
    public static String getAction(Method method) {
        // handleGet gives GET and handleGetAll gives GETALL, while handler and handle_get give
        // null.
        Matcher m = _handlerRe.matcher(method.getName());
        if (!m.matches()) {
            return null;
        }
        return m.group(1).toUpperCase();
    }

    /**
     * Configures this responder for the request. This method is called
     * whenever a request is about to be handled. The default implementation
     * of this method configures the destination properties of the responder
     * using the query parameters. The following rules are applied to each
     * query parameter to determine the destination property:
     *
     * <ol>
     * <li>If this instance has a property with the same name, it is the
     * destination.</li>
     * <li>If no matching property is found on this instance, this method
     * checks the formatter for a proprety with the same name. If found, the
     * formatter becomes the target.</li>
     * <li>If no target is found, the parameter is ignored. The assumption
     * there is that any needed parameters are consumed by a subclass.</li>
     * </ol>
     */
    protected void configure() {
        Meta meta = getMeta();
        // This is the segment that led to this responder, for example users.txt for a child
        // attached as users. It is null for a root that popped nothing.
        Resource res = _context.prevPath();
        OutputFormatter formatter = _context.getOutputFormatter();
        Collection<String> names = _context.getParameterNames();

        // A formatter already set on the context is kept, and no suffix is parsed.
        if (formatter == null) {
            if (res != null) {
                /*
                 * Look for the formatter specification as an extension on
                 * the resource name. That is with a ".", split the extensions
                 * so that the formatter can decorate the core formatter
                 * in the specified order.
                 */
                String format = res.getFormat(getName());
                if (!StringUtil.isNullOrEmpty(format)) {
                    // Parts are applied left to right. json replaces the formatter and txt wraps
                    // the one before it, so json.txt gives text around JSON while txt.json ends as
                    // plain JSON. Unknown parts change nothing.
                    String[] formats = format.split("\\.");
                    for (String fmt : formats) {
                        formatter = createFormatter(formatter, fmt);
                    }
                }
            }

            // This is also reached when the segment has no suffix or every part was unknown.
            if (formatter == null) {
                formatter = createDefaultFormatter();
            }
            _context.setOutputFormatter(formatter);
        }

        // formatter is non-null here, either from the context or set just above.
        BeanInfoCache.Entry formatterMeta =
                BeanInfoCache.getInstance().getEntry(formatter);

        for (String name : names) {
            BeanInfoCache.Property prop;
            Object target;

            // A property of this responder wins over a same-named formatter property. A parameter
            // matching neither is left for subclasses.
            if ((prop = meta.getProperty(name)) != null) {
                /*
                 * The parameter name matches a bean property on this handler
                 * instance. Set the value there.
                 */
                target = this;
            } else if ((prop = formatterMeta.getProperty(name)) != null) {
                /*
                 * The parameter name matches a bean property on the formatter.
                 */
                target = formatter;
            } else {
                target = null;
            }

            if (target != null) {
                /*
                 * A query parameter may have multiple values. Write all of
                 * them.
                 */
                String[] values = _context.getParameterValues(name);
                // Every value of a repeated parameter is written, in request order.
                for (String value : values) {
                    prop.writeValue(target, value);
                }
            }
        }
    }

    /**
     * Creates the default {@link OutputFormatter} to use if an explicit one
     * has not been specified. The default implementation creates an instance
     * of {@link JsonOutputFormatter}.
     *
     * @return The new formatter.
     */
    protected OutputFormatter createDefaultFormatter() {
        return new JsonOutputFormatter();
    }

    /**
     * Creates a new formatter for the given format specification.
     *
     * @param formatter     The existing formatter (possibly {@code null}).
     *
     * @param spec          The formatter specification.
     *
     * @return The new formatter, or the existing one if the specification
     * is not recognized.
     */
    protected OutputFormatter createFormatter(
        OutputFormatter formatter, String spec) {

        // json always starts over with a fresh JSON formatter and drops any previous one. txt and
        // text wrap the existing one, which may be null.
        if ("json".equalsIgnoreCase(spec)) {
            formatter = new JsonOutputFormatter();
        } else if ("txt".equalsIgnoreCase(spec) ||
                   "text".equalsIgnoreCase(spec)) {
            formatter = new TextOutputFormatter(formatter);
        }
        return formatter;
    }

    /**
     * Locates the responder for the given resource. The default
     * implementation looks for a child factory method that returns
     * the child for the resource.
     *
     * @param res           The resource name.
     *
     * @return The responder instance or {@code null} if no responder matches
     * the name.
     */
    protected Responder descend(Resource res) {
        Meta meta = getMeta();
        String name = res.getName();
        Responder sub = null;
        Child child = null;

        // Dot-suffixes are stripped one at a time from the right: users.txt.json tries
        // users.txt.json, then users.txt, then users. The child is attached under the matched
        // name, so getFormat can later recover txt.json.
        while (child == null) {
            child = meta.getChild(name);
            if (child != null) {
                // A new child instance is created for each descent.
                sub = child.create(this);
                sub.attach(this, name);
                break;
            }
            int dot = name.lastIndexOf('.');
            // dot < 1 also stops at a leading dot, so .stop is never reduced to an empty name.
            if (dot < 1) {
                break;
            }
            name = name.substring(0, dot);
        }

        // Children not known ahead (files, mounts) come from the factory, under their whole name.
        if ((sub == null) && (this instanceof ResponderFactory)) {
            sub = ((ResponderFactory) this).getResponder(res.getName());
            if (sub != null) {
                sub.attach(this, res.getName());
            }
        }

        return sub;
    }

    /**
     * Handles a request for this responder. This method is called if there is
     * no handler method for the request's action. This default implementation
     * simply writes a sorted list of all children names.
     */
    protected void handleRequest() {
        Meta meta = getMeta();
        List<String> children = new ArrayList<>();

        for (Child ch : meta.getChildren()) {
            children.add(ch.getName());
        }
        Collections.sort(children);
        getRequestContext().setContent(children);
    }

    /**
     * A child factory method registered under its URL name. It is invoked with arguments planned
     * by ContextPlanner for the owning responder.
     */
    private static class Child {
        private final String _name;
        private final MethodInvoker<Responder,Object> _method;

        Child(String name, Method method) {
            _name = name;
            _method = new MethodInvoker<>(method, ContextPlanner.Instance);
        }

        Responder create(Object owner) {
            return _method.apply(_method.createArguments(owner));
        }

        String getName() {
            return _name;
        }
    }

    /**
     * A handle method bound to one action name.
     */
    private static class Handler {
        private final String _name;
        private final MethodInvoker _method;
        private final int _paramCount;

        Handler(String name, Method method) {
            Class[] argTypes = method.getParameterTypes();

            _name = name;
            _method = new MethodInvoker<>(method, ContextPlanner.Instance);
            _paramCount = argTypes.length;
        }

        Object dispatch(Context context, Object owner) {
            MethodInvoker.Arguments args;

            try {
                args = _method.createArguments(
                    context, owner, context.getPathIterator());
            } catch (Exception ex) {
                // A failure to build arguments is reported as BAD_REQUEST. Setting the status here
                // also keeps DispatchServlet from replacing it with INTERNAL_SERVER_ERROR.
                context.setStatus(Status.BAD_REQUEST);
                context.setContent(ex);
                throw BasicException.raise(ex);
            }
            return _method.apply(args);
        }

        String getName() {
            return _name;
        }

        int getParameterCount() {
            return _paramCount;
        }

        boolean hasParameters() {
            return _paramCount > 0;
        }

        boolean isPositional() {
            return _method.isPositional();
        }
    }

    /**
     * The handlers, children and bean properties of one responder class. It is built once and
     * shared by all instances of that class.
     */
    private static class Meta {
        Meta(Class cls) {
            _props = BeanInfoCache.getInstance().getEntry(cls);
            // The scan runs from the concrete class up to, but excluding, BasicResponder, so a
            // subclass method wins over a same-named one in a superclass. BasicResponder itself
            // yields no handlers or children. The loop ends because cls is always a BasicResponder
            // subclass here.
            while (!cls.equals(BasicResponder.class)) {
                scan(cls);
                cls = cls.getSuperclass();
            }
        }

        Child getChild(String name) {
            return _children.get(name);
        }

        Collection<Child> getChildren() {
            return _children.values();
        }

        Handler getHandler(String verb) {
            return _handlers.get(verb.toUpperCase());
        }

        BeanInfoCache.Property getProperty(String name) {
            return _props.getProperty(name);
        }

        private void scan(Class cls) {
            Method[] methods = cls.getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                String name;

                // The handler test runs first, so a handle method that returns a Responder becomes
                // a handler, not a child.
                if ((name = BasicResponder.getAction(method)) != null) {
                    Handler handler = _handlers.get(name);
                    // A second handler for the same action in the same class, such as an overload,
                    // is an error. One found later in a superclass is skipped as overridden.
                    if (handler != null) {
                        if (cls.equals(handler._method.getMethod()
                                .getDeclaringClass())) {
                            throw new ExState(
                                "Class {0} has multiple {1} methods",
                                cls.getName(), methodName);
                        }
                    } else {
                        if (Action.get(name) == null) {
                            _logger.warn("Handler {}.{} applies to " +
                                "unregistered action",
                                method.getDeclaringClass().getName(),
                                methodName);
                        }
                        _handlers.put(name, new Handler(name, method));
                    }
                } else if (Responder.class.isAssignableFrom(
                    method.getReturnType())) {
                    Alias nameAnnotation;
                    Child child;

                    nameAnnotation = method.getAnnotation(Alias.class);
                    // An Alias value is used unchanged as the name. Otherwise createFooBar becomes
                    // the dashified FooBar. A Responder-returning method that matches neither rule
                    // is ignored.
                    if (nameAnnotation != null) {
                        name = nameAnnotation.value();
                    } else {
                        Matcher matcher = _creatorRe.matcher(methodName);
                        if (!matcher.matches()) {
                            continue;
                        }

                        name = matcher.group(1);
                        name = StringUtil.dashify(name);
                    }

                    child = _children.get(name);
                    if (child != null) {
                        if (cls.equals(child._method.getMethod()
                                .getDeclaringClass())) {
                            throw new ExState(
                                "Class {0} has multiple {1} methods",
                                cls.getName(), methodName);
                        }
                    } else {
                        _children.put(name, new Child(name, method));
                    }
                }
            }
        }

        private final Map<String,Child> _children = new HashMap<>();
        private final Map<String,Handler> _handlers = new HashMap<>();
        private final BeanInfoCache.Entry _props;
    }

    private Meta getMeta() {
        Class cls = getClass();
        String key = cls.getName();
        Meta meta;

        // The lookup and build happen under the lock, so concurrent first requests build only one
        // Meta per class name. Reads also take the lock because HashMap does not support
        // concurrent access.
        synchronized (_metaCache) {
            meta = _metaCache.get(key);
            if (meta == null) {
                _metaCache.put(key, meta = new Meta(cls));
            }
        }

        return meta;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final Pattern _creatorRe =
        Pattern.compile("^create([A-Z][a-zA-Z0-9]*)$");
    private static final Pattern _handlerRe =
        Pattern.compile("^handle([A-Z][a-zA-Z0-9]*)$");
    
    /**
     * Keyed by class name and guarded by synchronizing on the map itself.
     */
    private static final Map<String,Meta> _metaCache = new HashMap<>();

    private Context _context;
    /**
     * Empty until attach is called. On a root, getFormat with this name then returns the whole
     * segment.
     */
    private String _name = "";
    private Responder _parent;
}
