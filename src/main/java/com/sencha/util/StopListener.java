/*
 * Listens on a loopback port that the system picks and uses that port number as the stop token.
 * start must run first: it binds the socket and spawns a thread that runs listen. That thread
 * accepts one connection at a time and stops when the first line sent equals the token. Another
 * process calls sendStop with the token to stop it. stop releases anyone in waitForStop and closes
 * the socket.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;

/**
 * A {@link Stopper} that another process on this machine stops: it listens on a free loopback port, whose
 * number is its stop token, and stops when {@link #sendStop} sends it that token.
 */
public class StopListener extends Stopper {
    public StopListener start() {
        try {
            // Port 0 has the system pick a free port, and binding to loopback keeps other machines
            // from connecting.
            _socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
        ThreadUtil.spawn(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, true);
        return this;
    }

    @Override
    public String getStopToken() {
        return String.valueOf(_socket.getLocalPort());
    }

    @Override
    public void stop() {
        super.stop();
        try {
            // Closing the socket makes a blocked accept throw, so listen sees isStopped, logs
            // nothing and leaves its loop.
            _socket.close();
        } catch (Exception ex) {
            ObjectUtil.ignore(ex);
        }
    }

    /**
     * Stops the listener whose stop token this is.
     */
    public static void sendStop(String token) {
        token = token.trim();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(token))) {
            OutputStream out = socket.getOutputStream();
            out.write((token + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
    }

    private void listen() {
        while (!isStopped()) {
            try (Socket client = _socket.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
                if (getStopToken().equals(line == null ? null : line.trim())) {
                    _logger.debug("stop requested");
                    stop();
                }
            } catch (Exception ex) {
                if (!isStopped()) {
                    _logger.debug("stop listener: {}", ex.getMessage());
                }
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private ServerSocket _socket;
}
