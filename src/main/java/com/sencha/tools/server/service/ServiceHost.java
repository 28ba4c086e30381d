/*
 * Runs the HTTP server behind the RPC service. The constructor registers the JSON adapters and
 * stores the port, the remote-access flag and the timeout; start later creates the server, mounts
 * the root ServiceResponder at "/" and waits until it has started. The ServiceContext and the root
 * responder are created along with the host, and they share the context. That shared context lets
 * it stop this host and add mounts to the responder.
 */
package com.sencha.tools.server.service;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.responder.ServiceResponder;
import com.sencha.util.http.Server;

import java.net.InetSocketAddress;

import org.slf4j.Logger;

public class ServiceHost {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private Server _server;
    private int _port;
    /**
     * Field initializers run in order, so _context exists before _rootResponder is built with it.
     */
    private ServiceContext _context = new ServiceContext(this);
    private ServiceResponder _rootResponder = new ServiceResponder(_context);
    private boolean _allowRemoteConnections = false;
    private String _serviceInstanceId;
    private int _timeoutSecs;

    public ServiceHost(int port) {
        this(port,false,-1);
    }

    public ServiceHost(int port, boolean allowRemote) {
        this(port,allowRemote,-1);
    }

    public ServiceHost(int port, boolean allowRemote, int timeoutSecs) {
        ServiceHostGsonFactory.registerAdaptersWithJsonUtil();

        _port = port;
        _allowRemoteConnections = allowRemote;
        // The timeout is set through the setter rather than on the field, so the root responder
        // receives it as well.
        setTimeoutSecs(timeoutSecs);
    }

    public void start() {

        if (_allowRemoteConnections) {
            _server = new Server(_port);
        } else {
            // Without remote access the server listens only on the loopback address, so
            // connections from other machines are not accepted.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1",_port);
            _server = new Server(address);
        }

        _server.setServiceInstanceId(_serviceInstanceId);
        _server.mount("/",_rootResponder);
        _server.start();
        _server.waitForStarted();

    }

    public void stop() {
        // Calling stop before start does nothing, because _server is still null.
        if (_server != null) {
            _server.stop();
        }
    }

    public ServiceResponder getRootResponder() {
        return _rootResponder;
    }

    public void setServiceInstanceId(String serviceInstanceId) {
        _serviceInstanceId = serviceInstanceId;
    }

    public int getTimeoutSecs() {
        return _timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSecs) {
        _timeoutSecs = timeoutSecs;
        _rootResponder.setTimeout(_timeoutSecs);
    }

    public int getJettyPort() {
        return _server.getJettyPort();
    }

}
