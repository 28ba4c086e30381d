/*
 * Defines the hidden "service start" command. Its port, instance id, remote-access flag and
 * timeout are set through setters; the timeout may also come from the "cmd.service.timeout" config
 * key. execute then builds a ServiceHost from these values and starts it. Without changes the port
 * is 1842 and the host binds to localhost only.
 */
package com.sencha.command.rpc;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseConfigCommands;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.ServiceHost;
import com.sencha.util.StringUtil;

import java.util.UUID;

import org.slf4j.Logger;

@Private
@Doc("Provides access to the Sencha Cmd RPC Service")
public class ServiceCommands extends BaseConfigCommands {

    private static final Logger _logger = SenchaLogManager.getLogger();

    @Doc("launches the management server")
    public StartCommand createStart() {
        return new StartCommand();
    }

    /**
     * This is a non-static inner class, so each instance belongs to the ServiceCommands object
     * whose createStart made it.
     */
    public class StartCommand extends BaseSenchaCommand {

        public static final int DEFAULT_PORT = 1842;
        private int _port = DEFAULT_PORT;
        private boolean _allowRemoteConnections = false;
        private String _instanceId;
        /**
         * It stays -1 unless setTimeout is called, and is passed unchanged to ServiceHost, which
         * hands it on to its root responder.
         */
        private int _timeout = -1;

        @Doc("Specifies the port to bind the management server to.")
        public void setPort(int port) {
            _port = port;
        }

        public int getPort() {
            return _port;
        }

        @Doc("Specifies the instance id. (Defaults to a random UUID)")
        public void setInstanceId(String instanceId) {
            _instanceId = instanceId;
        }

        public String getInstanceId() {
            return _instanceId;
        }

        @Doc("Controls whether the server is locked to localhost connections only.")
        public boolean getAllowRemoteConnections() {
            return _allowRemoteConnections;
        }

        public void setAllowRemoteConnections(boolean allowRemoteConnections) {
            _allowRemoteConnections = allowRemoteConnections;
        }

        @Override
        public void execute() {

            // A null or empty id is replaced by a random UUID before the host is built. The new id
            // is stored back in the field, so it is the one logged and the one a later execute
            // call reuses.
            if (StringUtil.isNullOrEmpty(_instanceId)) {
                _instanceId = UUID.randomUUID().toString();
            }

            // The argument order is port, remote-access flag, then timeout in seconds, matching
            // the three-argument ServiceHost constructor.
            ServiceHost server = new ServiceHost(getPort(),getAllowRemoteConnections(),getTimeout());
            // The id must be set before start, because ServiceHost passes it to its server only
            // inside start.
            server.setServiceInstanceId(_instanceId);
            server.start();

            _logger.info("Started Sencha Cmd Server with instance id: {}",_instanceId);
            // The port is read from the running server rather than from _port. This call works
            // only after start, because the host creates its server there.
            _logger.info("Starting Sencha Cmd RPC Service at port {}",server.getJettyPort());
        }

        public int getTimeout() {
            return _timeout;
        }

        @ConfigKey("cmd.service.timeout")
        public void setTimeout(int timeout) {
            _timeout = timeout;
        }
    }
}
