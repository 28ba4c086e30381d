/*
 * Builds a command group whose start command creates a ServiceHost on a port and starts it. The
 * port is 1842 unless setPort runs before execute.
 */
package com.sencha.command.rpc;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseConfigCommands;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.tools.server.service.ServiceHost;

@Private
@Doc("Provides access to the Sencha Cmd management rpc server")
public class SerivceCommands extends BaseConfigCommands {

	@Doc("launches the management server")
	public StartCommand createStart() {
		return new StartCommand();
	}

	/**
	 * Inner, non-static class, so each instance is tied to the enclosing command group that
	 * createStart builds it from.
	 */
	public class StartCommand extends BaseSenchaCommand {

		public static final int DEFAULT_PORT = 1842;

		private int _port = DEFAULT_PORT;

		@Doc("the port to bind the management server to")
		public void setPort(int port) {
			_port = port;
		}

		public int getPort() {
			return _port;
		}

		@Override
		public void execute() {
			final ServiceHost server = new ServiceHost(getPort());
			server.start();
		}
	}

}
