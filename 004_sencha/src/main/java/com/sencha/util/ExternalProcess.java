/*
 * Runs an external program from a prepared ProcessBuilder and collects its standard output as a
 * string. start(true) reads the output on the calling thread until end of stream and then waits
 * for the exit code. start(false) reads on a spawned thread, and a later waitFor call joins that
 * thread. getOutput is therefore complete only after waitFor has returned. getExitCode is
 * meaningful only after waitFor has returned. Launch and read failures are raised as ExProcess.
 */
package com.sencha.util;

import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;

import java.io.InputStream;

import org.slf4j.Logger;

public class ExternalProcess {

    // --------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //----------------------------------------------------------------------
    private final static Logger _logger = SenchaLogManager.getLogger();
    //----------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //----------------------------------------------------------------------
    public ExternalProcess start(boolean sync) {
        try {
            // _process must be assigned before any reading starts, because readProcessOutput takes
            // its stream from this field.
            _process = _builder.start();

            if (sync) {
                // Draining the output before waiting keeps the child from blocking on a full pipe
                // buffer, which could otherwise stall waitFor indefinitely.
                readProcessOutput();
                waitFor();
            } else {
                // The thread is kept in _reader so that waitFor can join it; in sync mode _reader
                // stays null.
                _reader = ThreadUtil.spawn(new Runnable() {
                    @Override
                    public void run() {
                        readProcessOutput();
                    }
                });
            }
            return this;
        } catch (Exception ex) {
            // Any failure, including a failure to launch the program, is wrapped with this
            // message.
            throw new ExProcess(ex, "Failed creating background process").raise();
        }

    }
    /**
     * Package-private: instances are made within this package from an already configured builder.
     */
    ExternalProcess(ProcessBuilder builder) {
        _builder = builder;
    }

    public ExternalProcess start() {
        return start(true);
    }

    /**
     * Blocks until the process exits, then joins the reader thread if there is one, so _output is
     * fully set when this returns.
     */
    public int waitFor() {
        try {
            _exitCode = _process.waitFor();
            _logger.debug("exit code was : {}", _exitCode);

            if (_reader != null) {
                if ( _logger.isTraceEnabled()) {
                    _logger.trace("joining reader");
                }
                _reader.join();
                if ( _logger.isTraceEnabled()) {
                    _logger.trace("reader completed");
                }
            }

            return _exitCode;
        } catch (Exception ex) {
            // Unlike the other handlers, this wraps the error in ExProcess and throws it directly
            // instead of calling raise().
            throw new ExProcess(ex, "Failed waiting for process");
        }
    }

    /**
     * Reads one byte at a time until read returns -1 and appends each byte as one char. A
     * multi-byte character therefore arrives as several chars, for example UTF-8 "é" (0xC3 0xA9)
     * becomes two chars.
     */
    protected String readProcessOutput() {
        try {
            // This is the child's standard output; error output is included only if the builder
            // merges it.
            InputStream stream = _process.getInputStream();
            StringBuilder sb = new StringBuilder();
            try {
                int character;
                while ((character = stream.read()) != -1) {
                    // Echo the output while debug logging is on
                    if (_logger.isDebugEnabled()) {
                        // Echoes each raw byte to System.out while reading, so debug runs show the
                        // output live.
                        System.out.write(character);
                    }
                    sb.appendCodePoint(character);
                }
            } finally {
                stream.close();
            }
            // Stores and returns the text in one step; getOutput returns null until this runs.
            return _output = sb.toString();
        } catch (Exception ex) {
            throw new ExProcess(ex, "Error reading process output").raise();
        }
    }

    /**
     * Stays 0 until waitFor has run.
     */
    public int getExitCode() {
        return _exitCode;
    }

    public String getOutput() {
        return _output;
    }
    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ---------------------- Private ---------------------
    //#region ---------------------- Private ---------------------
    //#region ---------------------- Private ---------------------
    //----------------------------------------------------------------------
    private ProcessBuilder _builder;
    private Process _process;
    private int _exitCode;
    private Thread _reader;
    private String _output;
    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
}
