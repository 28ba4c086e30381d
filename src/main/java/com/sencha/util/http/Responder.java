package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Converter;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Encapsulates an HTTP request handler. This is similar to a servlet but
 * supports a hierarchical structure so that only direct children are required
 * to implement this interface. For example, a top-level responder handles all
 * requests relative to the web application. If there are no child responders
 * the root responder handles them all. If it delegates a path or parameters,
 * it "passes" the request to object attached at that location.
 */
public interface Responder {
    /**
     * Attaches this responder to its parent. This call may be a no-op
     * but is required for any responder that needs to create child
     * responders on a demand basis.
     *
     * @param parent        The parent responder.
     * 
     * @param name          The name of the resource handled by this
     *                      responder.
     */
    void attach(Responder parent, String name);

    /**
     * Executes the request.
     *
     * @param context       The request context.
     */
    void dispatch(Context context);

    /**
     * Returns this responder's root name.
     *
     * @return The name.
     */
    String getName();

    /**
     * Returns this responder's parent.
     *
     * @return The parent responder.
     */
    Responder getParent();

    /**
     * Describes the flow of content for an HTTP request method.
     */
    public enum ContentFlow {
        /**
         * Request body only.
         */
        REQUEST,
        /**
         * Response body only.
         */
        RESPONSE,
        /**
         * Both request and response bodies.
         */
        BOTH,
        /**
         * No bodies. Method and URL must by more meaningful.
         */
        NEITHER;

        /**
         * Returns {@code true} if this flow includes a request body.
         *
         * @return {@code true} if this flow includes a request body.
         */
        public boolean hasRequestBody() {
            return (this == REQUEST) || (this == BOTH);
        }

        /**
         * Returns {@code true} if this flow includes a response body.
         *
         * @return {@code true} if this flow includes a response body.
         */
        public boolean hasResponseBody() {
            return (this == RESPONSE) || (this == BOTH);
        }
    }

    /**
     * Describes a request HTTP verb.
     */
    public final static class Action {

        /**
         * Creates a new action for the given name and flow.
         *
         * @param name          The case-insensitive name.
         *
         * @param flow          The action flow.
         *
         * @return The new instance.
         */
        public static Action create(String name, ContentFlow flow) {
            // Keys are upper-cased, so lookups ignore case. Registering an existing name replaces
            // that action.
            Action action = new Action(name, flow);

            synchronized (_actions) {
                _actions.put(name.toUpperCase(), action);
            }
            return action;
        }

        /**
         * Returns the action for a given name. If no action is defined, a
         * new one is returned with flow type {@link ContentFlow#NEITHER}.
         *
         * @param name          The case-insensitive action name.
         *
         * @return The new action instance.
         */
        public static Action get(String name) {
            String upper = name.toUpperCase();
            Action action;

            synchronized (_actions) {
                action = _actions.get(upper);
            }

            // An unknown name yields a fresh, unregistered NEITHER action on each call, never
            // null. Two lookups of the same unknown name therefore return distinct objects.
            if (action == null) {
                action = new Action(upper, ContentFlow.NEITHER);
            }

            return action;
        }

        public static final Action GET;
        public static final Action PUT;
        public static final Action POST;
        public static final Action DELETE;

        public ContentFlow getFlow() {
            return _flow;
        }

        public String getName() {
            return _name;
        }

        private Action(String name, ContentFlow flow) {
            _flow = flow;
            _name = name;
        }

        private final static Map<String,Action> _actions = new HashMap<>();

        private final ContentFlow _flow;
        private final String _name;

        /*
         * Registered after _actions is initialized.
         */
        static {
            // These must stay below the _actions field. Static initializers run in text order, and
            // create would otherwise find _actions null.
            GET = create("GET", ContentFlow.RESPONSE);
            PUT = create("PUT", ContentFlow.REQUEST);
            POST = create("POST", ContentFlow.BOTH);
            DELETE = create("DELETE", ContentFlow.NEITHER);
        }
    }

    /**
     * HTTP response status codes.
     */
    public enum Status {
        CONTINUE(100),
        SWITCHING_PROTOCOLS(101),
        OK(200),
        CREATED(201),
        SC_ACCEPTED(202),
        SC_NON_AUTHORITATIVE_INFORMATION(203),
        SC_NO_CONTENT(204),
        SC_RESET_CONTENT(205),
        SC_PARTIAL_CONTENT(206),
        SC_MULTIPLE_CHOICES(300),
        SC_MOVED_PERMANENTLY(301),
        /**
         * SC_MOVED_TEMPORARILY and FOUND share 302, so a code does not map back to a single
         * constant.
         */
        SC_MOVED_TEMPORARILY(302),
        FOUND(302),
        SEE_OTHER(303),
        NOT_MODIFIED(304),
        USE_PROXY(305),
        TEMPORARY_REDIRECT(307),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        PAYMENT_REQUIRED(402),
        FORBIDDEN(403),
        NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405),
        NOT_ACCEPTABLE(406),
        PROXY_AUTHENTICATION_REQUIRED(407),
        REQUEST_TIMEOUT(408),
        CONFLICT(409),
        GONE(410),
        LENGTH_REQUIRED(411),
        PRECONDITION_FAILED(412),
        REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URI_TOO_LONG(414),
        UNSUPPORTED_MEDIA_TYPE(415),
        REQUESTED_RANGE_NOT_SATISFIABLE(416),
        EXPECTATION_FAILED(417),
        INTERNAL_SERVER_ERROR(500),
        NOT_IMPLEMENTED(501),
        BAD_GATEWAY(502),
        SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504),
        HTTP_VERSION_NOT_SUPPORTED(505);

        /**
         * Returns the numeric code for this status.
         *
         * @return The code.
         */
        public int getCode() {
            return _code;
        }

        private final int _code;

        Status(int code) {
            _code = code;
        }
    }

    /**
     * Represents a relative resource such as a URL.
     */
    public class Resource {
        /**
         * Constructs a new instance for the given resource.
         *
         * @param name          The resource name.
         */
        public Resource(String name) {
            _name = name;
        }

        /**
         * Returns the name as it appears in the URI.
         *
         * @return The name.
         */
        public String getName() {
            return _name;
        }

        /**
         * Returns the suffix (if any) of the name after the given base name.
         * If there is no suffix, an empty string is returned.
         *
         * @param baseName      The base name to skip.
         *
         * @return The format. An empty string if there is no format.
         */
        public String getFormat(String baseName) {
            // Example: for name users.txt.json and base users, pos 5 is the dot, which is skipped,
            // giving txt.json. A base equal to the whole name gives an empty string. If the next
            // character is not a dot, the rest is returned as is, so base user on users gives s.
            // The base must be no longer than the name, or substring throws.
            int pos = baseName.length();

            if ((pos < _name.length()) && (_name.charAt(pos) == '.')) {
                ++pos;
            }

            String format = _name.substring(pos);
            return format;
        }

        private final String _name;
    }

    /**
     * Encapsulates the HTTP request and response. This is base class has no
     * specific content type. Rather it sets out the urls for accepting input
     * and producing output and the set of actions available.
     */
    public class Context<T> {
        /**
         * Constructs an instance for the given servlet request and response
         * pair.
         *
         * @param request the raw servlet request.
         * @param response the raw servlet response.
         */
        public Context(
                    HttpServletRequest request, HttpServletResponse response) {
            // An unknown HTTP method still gets an action, because Action.get never returns null.
            _action = Action.get(request.getMethod());
            _rawRequest = request;
            _rawResponse = response;

            String pathInfo = request.getPathInfo();

            // /a/b/c becomes a, b, c, and null, empty or / give no segments. A trailing slash adds
            // no segment because split drops trailing empty strings. a//b still keeps an empty
            // middle segment.
            if (!StringUtil.isNullOrEmpty(pathInfo) && !"/".equals(pathInfo)) {
                if (pathInfo.startsWith("/")) {
                    pathInfo = pathInfo.substring(1);
                }
                _path = pathInfo.split("/");
            } else {
                _path = _emptyPath;
            }
        }


        /**
         * Returns {@code true} if this object represents the node at the end
         * of the path. This is simply a reflection of the {@code peekPath}
         * method returning {@code null}.
         *
         * @return {@code true} if at the end of the path.
         */
        public boolean atEnd() {
            return peekPath() == null;
        }

        /**
         * Gets the action to be used to fulfill the request. The action
         * must be compatible with the type of content in the request.
         *
         * @return The action.
         */
        public Action getAction() {
            return _action;
        }

        /**
         * Sets the action.
         *
         * @param action The action.
         */
        public void setAction(Action action) {
            _action = action;
        }
        
        /**
         * Gets the content to return to the client. The content must be
         * compatible with the response flow (but the flow may be "neither"
         * in which case the content will be ignored)
         *
         * @return The value to write to the client or {@code null}.
         */
        public T getContent() {
            return _content;
        }

        /**
         * Sets the response content.
         *
         * @param content The content. This is the Java object super class
         * type, but a subclass should hide this with a more appropriate
         * content type.
         */
        public void setContent(T content) {
            _content = content;
        }

        /**
         * Gets an input stream for the request content.
         *
         * @return The stream.
         */
        public InputStream getRequestInputStream() {
            try {
                return _rawRequest.getInputStream();
            } catch (IOException ex) {
                throw BasicException.raise(ex);
            }
        }

        /**
         * Gets a reader for the request content.
         *
         * @return The stream.
         */
        public Reader getRequestReader() {
            try {
                return _rawRequest.getReader();
            } catch (IOException ex) {
                throw BasicException.raise(ex);
            }
        }

        /**
         * Returns the URL path for this request. This path has a leading
         * slash and a trailing slash.
         *
         * @return The current path.
         */
        public String getCurrentPath() {
            /*
             * Ensure we read the next attribute. Raises the index and
             * creates _next so that _nextPathIndex includes it.
             */
            peekPath();

            // Example: for path a/b/c after popping a, peekPath reads b, so the result is /a/b/.
            StringBuilder ret = new StringBuilder();
            ret.append('/');

            for (int i = 0; i < _nextPathIndex; ++i) {
                ret.append(_path[i]).append('/');
            }
            return ret.toString();
        }

        public OutputFormatter getOutputFormatter() {
            return _outputFormatter;
        }

        /**
         * Sets the formatter used to produce the response body from the
         * response entity.
         * 
         * @param formatter     The formatter.
         */
        public void setOutputFormatter(OutputFormatter formatter) {
            _outputFormatter = formatter;
        }

        /**
         * Sets a header of the response.
         *
         * @param name          The header name.
         * @param value         The header value.
         */
        public void setResponseHeader(String name, String value) {
            _rawResponse.setHeader(name, value);
        }

        /**
         * Returns the servlet context the request runs in.
         *
         * @return The servlet context.
         */
        public ServletContext getServletContext() {
            return _rawRequest.getServletContext();
        }

        /**
         * Returns the parameters map.
         *
         * @return The map.
         */
        @SuppressWarnings("unchecked")
        public Map<String,String[]> getParametersMap() {
            return _rawRequest.getParameterMap();
        }

        /**
         * Returns the parameter names.
         *
         * @return The names.
         */
        public Collection<String> getParameterNames() {
            return CollectionUtil.toList(_rawRequest.getParameterNames());
        }

        /**
         * Returns the values for the given parameter.
         *
         * @param name          The parameter name,
         *
         * @return The values.
         */
        public String[] getParameterValues(String name) {
            return _rawRequest.getParameterValues(name);
        }

        /**
         * Gets a parameter value. If the parameter is not present, returns
         * <code>defaultValue</code>.
         * 
         * @param name The parameter name.
         * @param defaultValue The value to return if the parameter is not
         * defined.
         * 
         * @return The value of the parameter.
         */
        public String getParameterValue(String name, String defaultValue) {
            return StringUtil.defaultString(getParameterValue(name), defaultValue);
        }

        /**
         * Gets a parameter value.
         * 
         * @param name The parameter name.
         * 
         * @return The value or <code>null</code>.
         */
        public String getParameterValue(String name) {
            String[] values = _rawRequest.getParameterValues(name);

            // A missing parameter and an empty value array both yield null. Only the first of
            // several values is returned.
            return ((values == null) || (values.length == 0)) ?
                    null : values[0];
        }

        /**
         * Gets a parameter value of a particular type.
         * 
         * @param name The parameter name.
         * 
         * @param as The value type.
         * 
         * @return The typed value or <code>null</code>.
         */
        public <T> T getParameterValueAs(String name, Class<T> as) {
            String value = getParameterValue(name);

            return Converter.convert(value, as);
        }

        /**
         * Gets a parameter value of a particular type.
         * 
         * @param name The parameter name.
         * 
         * @param as The value type.
         * 
         * @param defaultValue The value to return if the parameter is not
         * present or converts to <code>null</code>.
         * 
         * @return The typed value or <code>defaultValue</code>.
         */
        public <T> T getParameterValueAs(
                String name, Class<T> as, T defaultValue) {
            String value = getParameterValue(name);
            // Conversion is skipped for a missing value. A value that converts to null also falls
            // back to defaultValue.
            T ret = (value == null) ? null : Converter.convert(value, as);

            if (ret == null) {
                ret = defaultValue;
            }
            return ret;
        }

        /**
         * Gets the raw servlet request. If at all possible, use one of the
         * other higher-level methods to extract the required information.
         *
         * @return The raw servlet request.
         */
        @Deprecated
        public HttpServletRequest getRawRequest() {
            return _rawRequest;
        }

        /**
         * Gets the raw servlet response. If at all possible, use the
         * higher-level methods {@code setStatus} and {@code setContent}.
         *
         * @return The raw servlet response.
         */
        @Deprecated
        public HttpServletResponse getRawResponse() {
            return _rawResponse;
        }

        /**
         * Returns the count of path resources in the request
         * starting with the root object pointed to by {@code getPathAt(0)}.
         * <p>
         * For example, for the URL {@code /a/b/c}, {@code getPathCount} returns
         * 3.
         * <p>
         * To get the count of path resources not yet consumed, use the
         * {@code getRemainingPathCount()} method.
         *
         * @return The path count.
         */
        public int getPathCount() {
            return _path.length;
        }

        /**
         * Returns the count of path resources that have not yet been
         * consumed by {@link #popPath()}.
         *
         * @return The resource count.
         */
        public int getRemainingPathCount() {
            // Segments from _nextPathIndex on are unread, plus one if a peeked segment waits in
            // _next. For a/b/c, after one peek this is 3 - 1 + 1 = 3, and after popping that
            // segment it is 3 - 1 = 2.
            int count = _path.length - _nextPathIndex;

            if (_next != null) {
                ++count;
            }

            return count;
        }

        /**
         * Gets the status of the response (as sent from the server to the
         * requester).
         *
         * @return The status.
         */
        public Status getStatus() {
            return _status;
        }
        
        /**
         * Sets the response status.
         *
         * @param status        The status to send.
         */
        public void setStatus(Status status) {
            _status = status;
        }

        /**
         * Gets the specified 0-based path segment in the current URL.
         *
         * @param index         The index of desired path segment.
         *
         * @return The resource. This returns {@code null} if the index
         * exceeds the URL's range.
         */
        public Resource getPathAt(int index) {
            return (index < _path.length) ? new Resource(_path[index]) : null;
        }

        /**
         * Returns an iterator that iterates path segments that can be
         * consumed.
         *
         * @return The iterator whose values are {@link String} instances.
         */
        public Iterator getPathIterator() {
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return !Context.this.atEnd();
                }

                @Override
                public Object next() {
                    // Callers must check hasNext first, because at the end popPath returns null.
                    return Context.this.popPath().getName();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("Not supported");
                }
            };
        }

        /**
         * Gets the next sub-path without consuming it. This
         * method returns {@code null} when all sub-paths have been consumed
         * by {@link #popPath()}.
         *
         * @return The path segment.
         */
        public Resource peekPath() {
            // Only one segment is buffered, so peeking again returns the same _next without
            // advancing.
            if ((_next == null) && (_nextPathIndex < _path.length)) {
                _next = getPathAt(_nextPathIndex++);
            }
            return _next;
        }

        /**
         * Consumes and gets the next path segment in the URL. This segment is
         * the same one returned by a previous call to {@link #peekPath()}.
         *
         * @return The path segment.
         */
        public Resource popPath() {
            // _prev becomes null when the path is already used up.
            _prev = peekPath();
            _next = null;
            return _prev;
        }

        /**
         * Gets the path segment most recently popped via {@link #popPath()}.
         *
         * @return The most recent segment from {@code popPath()}. This is
         * {@code null} if there have been no calls to {@code popPath()}.
         */
        public Resource prevPath() {
            return _prev;
        }

        /**
         * Writes this responder's data to the raw servlet response.
         *
         * @throws IOException  If write fails.
         */
        public void writeResponse() throws IOException {
            // The status and content type are set before any body is written, since writing the
            // body can commit the response headers.
            Status status = ObjectUtil.notNull(new Status[] { _status, Status.OK });
            
            /*
             * Initialize the response status.
             */
            _rawResponse.setStatus(status.getCode());

            // Any Throwable content is written as an HTML error page whatever the formatter, with
            // its message and stack trace escaped.
            if (_content instanceof Throwable) {
                /*
                 * Write exceptions as HTML.
                 */
                _rawResponse.setContentType("text/html");

                PrintWriter writer = _rawResponse.getWriter();
                Throwable ex = (Throwable) _content;

                writer.append("<h1>Server Error</h1>");

                String message = ex.getMessage();
                if ((message != null) && (message.length() > 0)) {
                    writer.append("<h2>Message</h2>");
                    writer.append("<b>" + escapeHtml(message) + "</b><br>");
                }
                writer.append("<h2>Callstack</h2><pre>");
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                writer.append(escapeHtml(trace.toString()));
                writer.append("</pre>");
            } else {
                /*
                 * Write something other than an exception to the response.
                 */
                OutputFormatter.Wrapper wrap = _outputFormatter.wrap(_content);

                // This branch needs _outputFormatter to be set, as configure does before a handler
                // runs.
                _rawResponse.setContentType(_outputFormatter.getMimeType());

                int size = wrap.getSize();
                // A size of zero or less leaves the content length unset for the container to
                // handle.
                if (size > 0) {
                    _rawResponse.setContentLength(size);
                }

                // Any wrapper that is not a BinaryWrapper is cast to PrintWrapper.
                if (wrap instanceof OutputFormatter.BinaryWrapper) {
                    OutputFormatter.BinaryWrapper bin =
                            (OutputFormatter.BinaryWrapper) wrap;

                    bin.writeTo(_rawResponse.getOutputStream());
                } else {
                    OutputFormatter.PrintWrapper print =
                            (OutputFormatter.PrintWrapper) wrap;

                    print.writeTo(_rawResponse.getWriter());
                }
            }
        }

        /*
         * Escapes text for inclusion in an HTML page.
         */
        private static String escapeHtml(String text) {
            // This covers the five characters that are special in HTML text and quoted attributes.
            // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
            StringBuilder ret = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                switch (c) {
                    case '<': ret.append("&lt;"); break;
                    case '>': ret.append("&gt;"); break;
                    case '&': ret.append("&amp;"); break;
                    case '"': ret.append("&quot;"); break;
                    case '\'': ret.append("&#39;"); break;
                    default: ret.append(c);
                }
            }
            return ret.toString();
        }

        private static final String[] _emptyPath = new String[0];

        private final String[] _path;
        private final HttpServletRequest _rawRequest;
        private final HttpServletResponse _rawResponse;

        private Action _action;
        private OutputFormatter _outputFormatter;
        private T _content;
        /**
         * Counts the segments read into _next or popped, not only the popped ones.
         */
        private int _nextPathIndex;
        private Resource _next;
        private Resource _prev;
        private Status _status;
    }
}
