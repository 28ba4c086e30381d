package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StopListener;
import com.sencha.util.Stopper;
import com.sencha.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.ProxyServlet;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;

/**
 * An HTTP server that dispatches requests to / by default. In addition,
 * various types of resources can be mounted into nested URLs.
 */
public class Server {
    /**
     * Creates a new instance that is also started with the given root
     * {@link Responder}. The server listens at the given port.
     * 
     * @param responder The responder.
     *
     * @param port          The port to listen to.
     * 
     * @return the new server instance.
     */
    public static Server create(Responder responder, int port) {
        Server server = new Server(responder, port);

        // The server is already started when returned. Because start copies the handler list,
        // later mount or proxy calls are not served.
        server.start();
        return server;
    }

    /**
     * Sends a shutdown signal to a running server. The code uses the port
     * argument and the "/.stop" URL to fetch a token from the server, then
     * passes that token to {@link StopListener#sendStop}.
     *
     * @param port          The port passed to the server on {@link #create}.
     */
    public static void shutdown(int port) {
        try {
            // The stop token is fetched over plain HTTP from the /.stop URL of the local server on
            // the given port.
            URL url = new URL("http", "localhost", port, "/.stop");
            _logger.info("Contacting {} for shutdown port", url);

            InputStream input = url.openStream();
            String token = StreamUtil.readAllAndClose(input);
            _logger.info("Shutdown port is {}", token);

            StopListener.sendStop(token);
        } catch (Exception ex) {
            BasicException.raise(ex);
        }
    }

    /**
     * Stops this server and its stop listener.
     */
    public void stop() {
        try {
            // Jetty stops before the stop listener does.
            _jetty.stop();
            _stopper.stop();
        } catch (Exception ex) {
            BasicException.raise(ex);
        }
    }

    /**
     * Suspends execution until a stop command is received. It then
     * terminates the execution of the server by calling {@link #stop()}.
     */
    public void waitForStop() {
        _stopper.waitForStop();
        stop();
    }

    /**
     * Constructs a new instance around an existing responder, which is
     * mounted at {@code /}.
     *
     * @param root          The root responder.
     *
     * @param port          The port to listen to.
     */
    private Server(Responder root, int port) {
        this(port);
        _stopper = new StopListener();

        if (root instanceof Stopper.Member) {
            ((Stopper.Member) root).join(_stopper);
        }

        // The root responder receives every path under /.
        mount("/", root);
    }

    /**
     * Creates an empty server. The server must be started and mounts must
     * be done to serve content.
     *
     * @param port The port to listen to.
     */
    public Server(int port) {
        _jetty = new org.eclipse.jetty.server.Server(port);
    }

    /**
     * Creates an empty server that listens only at the given address (for example the loopback
     * address). Port 0 picks a free port; see {@link #getJettyPort()}.
     *
     * @param address The address and port to listen to.
     */
    public Server(InetSocketAddress address) {
        _jetty = new org.eclipse.jetty.server.Server(address);
    }

    /**
     * Sets the id of this service instance. Once started, every response carries it in the
     * {@value #INSTANCE_ID_HEADER} header, so a client can tell it talks to the instance it
     * started.
     *
     * @param serviceInstanceId The id (or {@code null} for none).
     */
    public void setServiceInstanceId(String serviceInstanceId) {
        _serviceInstanceId = serviceInstanceId;
    }

    /**
     * Checks that the server accepts requests; {@link #start()} returns once Jetty has started.
     */
    public void waitForStarted() {
        if (!_jetty.isStarted()) {
            throw new ExState("Server did not start").raise();
        }
    }

    /**
     * Returns the port the server listens to, which is the chosen one when it was created for
     * port 0. Valid once started.
     *
     * @return The port.
     */
    public int getJettyPort() {
        return _jetty.getConnectors()[0].getLocalPort();
    }

    /**
     * Mounts the given responder's dispatch servlet into the server.
     * 
     * @param contextPath The URL to mount the responder at.
     * 
     * @param responder The responder.
     */
    public void mount(String contextPath, Responder responder) {
        DispatchServlet servlet = new DispatchServlet();
        servlet.setRootResponder(responder);

        ServletContextHandler context =
            new ServletContextHandler(ServletContextHandler.SESSIONS);

        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(servlet), "/*");
        _handlers.add(context);
    }

    /**
     * Mounts a directory into a contextPath.
     * 
     * @param contextPath The URL to mount the resource at.
     * 
     * @param file The mounted directory.
     */
    public void mount(String contextPath, File file) {
        _logger.debug("Mounting {} into {}", file, contextPath);

        try {
            WebAppContext context = new WebAppContext();

            // Turning off file-mapped buffers keeps the Jetty default servlet from memory-mapping
            // served files, which would otherwise hold them locked on Windows.
            context.setInitParameter("org.eclipse.jetty.servlet.Default."
              + "useFileMappedBuffer", "false");

            context.setContextPath(contextPath);
            context.setBaseResource(Resource.newResource(file));
            _handlers.add(context);
        } catch (Exception ex) {
            BasicException.raise(ex);
        }
    }

    /**
     * Proxies the given URL into the indicated URL.
     * 
     * @param contextPath The URL to appear on.
     * 
     * @param url The base URL to reside on the contextPath.
     */
    public void proxy(String contextPath, URL url) {
        // url.getPort() is -1 when the URL names no explicit port; the protocol's default port is
        // used then.
        ProxyServlet.Transparent transparent = new ProxyServlet.Transparent(
            contextPath, url.getProtocol(), url.getHost(),
            url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), url.getPath());

        ServletContextHandler context =
            new ServletContextHandler(ServletContextHandler.SESSIONS);

        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(transparent), "/*");
        _handlers.add(context);
    }

    /**
     * Starts this server.
     */
    public void start() {
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // The handler list is copied here, so mounts and proxies added after start are not served.
        contexts.setHandlers(
            _handlers.toArray(new Handler[_handlers.size()]));

        if (_serviceInstanceId == null) {
            _jetty.setHandler(contexts);
        } else {
            HandlerWrapper idHeader = new HandlerWrapper() {
                @Override
                public void handle(String target, Request baseRequest,
                        HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {
                    response.setHeader(INSTANCE_ID_HEADER, _serviceInstanceId);
                    super.handle(target, baseRequest, request, response);
                }
            };
            idHeader.setHandler(contexts);
            _jetty.setHandler(idHeader);
        }

        // A StopListener is created here unless the constructor made one that has not stopped yet,
        // and started before Jetty.
        if (_stopper == null || _stopper.isStopped()) {
            _stopper = new StopListener();
        }
        _stopper.start();

        try {
            _jetty.start();
        } catch (Exception ex) {
            try {
                _stopper.stop();
            } catch (Exception stopEx) {
                ex.addSuppressed(stopEx);
            }
            BasicException.raise(ex);
        }
    }

    /**
     * The response header that carries the service instance id.
     */
    public static final String INSTANCE_ID_HEADER = "X-Service-Instance-Id";

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final org.eclipse.jetty.server.Server _jetty;
    private final List<Handler> _handlers = new ArrayList<>();
    private StopListener _stopper;
    private String _serviceInstanceId;
}
