/*
 * Commands for a local static file server. Start builds a Jetty server on the group's port with
 * one web-app context per folder mapping, a loopback-only /.stop endpoint that returns a
 * StopListener's stop token, and optional request logging. It then either blocks until a stop
 * signal arrives or, in background mode, returns and leaves a daemon thread to stop the server.
 * Stop reads that token from a running server on the same port and passes it to StopListener. The
 * port and background flag live on the outer object, so both inner commands share them.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StopListener;
import com.sencha.util.Stopper;
import com.sencha.util.StreamUtil;
import com.sencha.util.URLUtil;
import com.sencha.util.http.RequestLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;

@Doc("Manages a simple HTTP file server")
public class WebCommands extends Commands {
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Shared by StartCommand and StopCommand, so a stop only reaches a server started on the same
	 * port.
	 */
	private int _port = 1841;
	private boolean _isBackground;
	
	@Doc("Starts a static file Web Server on a port")
	public class StartCommand extends Command {

		private Server _server;
		private Thread _jettyThread;
		private Stopper _stopper;
		/**
		 * Null disables request logging; empty or '.' uses RequestLogger's default, and any other
		 * value is passed to the RequestLogger constructor.
		 */
		private String _log;
		/**
		 * Comma-separated mappings, each either a folder or name=folder.
		 */
		private String _map = ".";
        private String _only;
        
		public void setLog(String b) {
		    _log = b;
		}
		
		public void setOnlyLog(String match) {
		    _only = match;
		}
		
		public String getMappings() {
			return _map;
		}
		
		@Required
		@Doc("List of local folders (ex: [sub=]/path/to/folder)")
		public void setMappings(String paths) {
			_map = paths;
		}

	    /**
	     * Runs on the jetty thread, which execute starts after the server: it blocks until a stop
	     * signal arrives, then stops the server.
	     */
	    private final Runnable _jettyRunnable = new Runnable() {
	        @Override
	        public synchronized void run() {
                _stopper.waitForStop();
                
                try {
                    _server.stop();
                } catch (Exception ex) {
                    _logger.warn("Error stopping jetty: {}", ex.getMessage());
                }
            }
        };
	        
	        
	    
		public void execute() throws Exception {	
            // The stop listener must exist before the /.stop servlet and the jetty thread use its
            // token and waitForStop.
            _stopper = new StopListener().start();
	        
		    HandlerCollection handlers = new HandlerCollection();
		    
    		HandlerList contexts = new HandlerList();
    		Set<String> names = new HashSet<String>();
    		boolean hasRoot = false;
    		String host = "http://localhost:" + _port;
    		int count = 0;
    		List<String> hosts = new ArrayList<String>();
    		
    		boolean isBackground = getBackground();
    		
    		handlers.addHandler(contexts);
    		
            if (_log != null) {
                RequestLogHandler logHandler = new RequestLogHandler();
                RequestLogger requestLog;
                if (_log.isEmpty() || _log.equals(".")) {
                    requestLog = new RequestLogger();
                } else {
                    requestLog = new RequestLogger(_log);
                }
                if (_only != null) {
                    requestLog.setWhiteList(_only);
                }
                requestLog.setAppend(true);
                requestLog.setExtended(false);
                logHandler.setRequestLog(requestLog);
                handlers.addHandler(logHandler);
            }		    		    
    		
    		ServletContextHandler servletContext = new ServletContextHandler();
    		// Keeps the default servlet from memory-mapping the files it serves.
    		servletContext.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
    		servletContext.setContextPath("/.stop");
    		servletContext.addServlet(new ServletHolder(new HttpServlet() {
    		    @Override
    		    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    		        throws IOException 
    		    {
    		        String remote = request.getRemoteAddr();
    		        // Requests from any non-loopback address get a 404, so the token is returned
    		        // only to local callers.
    		        if (remote == null || !InetAddress.getByName(remote).isLoopbackAddress()) {
    		            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    		            return;
    		        }
    		        response.setContentType("text/plain");
    		        response.getWriter().println(_stopper.getStopToken());	    
    		    }
    		}), "/*");
    		contexts.addHandler(servletContext);
    		
    		// For example, 'docs=build,api=../api' maps /docs to build and /api to ../api. A
    		// mapping with no '=', or one starting with '=', keeps its full text as the folder and
    		// is served at /.
    		for (String path : _map.split(",")) {
    			count++;
    			WebAppContext context = new WebAppContext();
    			int sep = path.indexOf('=');    			
    			String path_local = path;
    			String path_web = "/";
    			if (sep > 0) {
    				path_web = '/' + path.substring(0, sep);
    				path_local = path.substring(sep + 1);
    			} else {
    				hasRoot = true;
    			}
    			String fullhost = host + path_web;
    			hosts.add(fullhost + (fullhost.endsWith("/") ? "" : "/"));
    			_logger.info("Mapping {} to {}...", fullhost, path_local);
    			// Two mappings with the same name, or two unnamed ones, produce the same context
    			// path and are rejected.
    			if (! names.add(path_web)) {
    				new ExArg("Multiple uses of name: {0}", path_web).raise();
    			}    			
    			context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
    			context.setContextPath(path_web);
    			context.setBaseResource(Resource.newResource(new File(path_local)));
    			contexts.addHandler(context);
    		}
    		// This check runs after the loop, so the contexts are already built but the server is
    		// not yet started.
    		if (hasRoot && count > 1) {
    			new ExArg("Multiple paths must have assigned names").raise();
    		}
    		
    		try {		
    			_logger.info("Starting " + host);
    			_server = new Server(_port);
    			_server.setHandler(handlers);
    			_server.start();
    			
    			// A daemon thread that also waits for the stop signal, so in background mode a
    			// later stop still shuts the server down without the thread keeping the JVM alive.
    			_jettyThread = new Thread(_jettyRunnable);
    			_jettyThread.setDaemon(true);
    			_jettyThread.start();
                		
        		// Each URL passed to URLUtil.waitForResolve is one of the mapped addresses
        		// collected above.
        		for (String h : hosts) {
        		    URLUtil.waitForResolve(h);    
        		}
                
                if (!isBackground) {
                    _stopper.waitForStop();
                }

    		} finally {
    			// In background mode the server is left running for the jetty thread to stop.
    			if (!isBackground) {
    				_server.stop();			
    			}
    		}
		
		}
	}

	@Doc("Stops the local web server on the specific port")
	public class StopCommand extends Command {
		
		/**
		 * openStream throws an IOException when nothing answers on that port.
		 */
		public void execute() throws Exception {
		    // Uses the configured port, which must match the one the server was started on. The
		    // context's own folder URL is asked, as a start in this process turns redirects off.
		    URL url = new URL("http", "localhost", getPort(), "/.stop/");
		    _logger.info("Contacting {} for shutdown port", url);
		    InputStream input = url.openStream();
		    String token = StreamUtil.readAllAndClose(input);
		    _logger.info("Shutdown port is {}", token);
		    
		    // The body read from /.stop/ is passed unchanged as the stop token.
		    StopListener.sendStop(token);
		}
	}
	
	public StartCommand createStart() {
		return new StartCommand();
	}
	
	public StopCommand createStop() {
		return new StopCommand();
	}
	
	public int getPort() {
		return _port;
	}
	
	@Doc("Set the port for the web server")
	@ConfigKey("cmd.web.port")
	public void setPort(int port) {
		_port = port;
	}

	@Private
	@Doc("indicates that this web server should run in the background")
	@ConfigKey("app.web.background")
	public void setBackground(boolean enable) {
		_isBackground = enable;
	}

	public boolean getBackground() {
		return _isBackground;
	}
}
