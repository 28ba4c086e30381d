/*
 * Wraps each HTTP request in a Responder.Context and hands it to the root responder set by
 * setRootResponder, which must be set first because service calls it directly. After dispatch, it
 * writes the context's status and content to the response.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Servlet that automatically dispatches to a {@link Responder}.
 */
public class DispatchServlet extends HttpServlet {
    /**
     * Default constructor.
     */
    public DispatchServlet() {
    }

    /**
     * Sets the root responder.
     *
     * @param root          The root responder.
     */
    public void setRootResponder(Responder root) {
        _root = root;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void service(
                    HttpServletRequest request, HttpServletResponse response)
                throws IOException {
        _logger.debug("Dispatching {} {}", request.getMethod(),
            request.getPathInfo());

        Responder.Context context = new Responder.Context<>(request, response);

        try {
            /*
             * Dispatch to the root responder.
             */
            _root.dispatch(context);
        } catch (Exception ex) {
            // The full stack text from stringify is logged only when debug or trace logging is on;
            // otherwise only the message is logged.
            String text = (_logger.isDebugEnabled() || _logger.isTraceEnabled())
                    ? BasicException.stringify(ex)
                    : ex.getMessage();

            _logger.error("Dispatch exception {}", text);
            // A status set before the failure, such as BAD_REQUEST from a handler whose arguments
            // failed to parse, keeps its own content.
            if (context.getStatus() == null) {
                context.setStatus(Responder.Status.INTERNAL_SERVER_ERROR);
                context.setContent(ex);
            }
        }
        // Also runs after a caught exception, so the client receives the HTML error page.
        context.writeResponse();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private Responder _root;
}
