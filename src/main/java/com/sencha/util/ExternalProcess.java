package com.sencha.util;

import com.sencha.core.functional.Action;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;

/**
 * Runs a process from a prepared ProcessBuilder and collects its standard output as text, either
 * on the calling thread or on a background reader.
 */
public class ExternalProcess
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private ProcessBuilder _builder;
    private Process _process;
    private int _exitCode;
    private Thread _reader;
    private String _output;
    private boolean _streamOutput;
    private Action<String> _lineAction;

    ExternalProcess(ProcessBuilder builder, boolean streamOut)
    {
        _builder = builder;
        _streamOutput = streamOut;
    }
    
    ExternalProcess(ProcessBuilder builder)
    {
        this(builder, false);
    }

    /**
     * With sync, output is read to end of stream before waitFor, so the process cannot stall on a
     * full output pipe. Otherwise a reader thread drains the output and waitFor joins it, so call
     * waitFor before getOutput.
     */
    public ExternalProcess start(boolean sync)
    {
        try
        {
            _process = _builder.start();
            if (sync)
            {
                readProcessOutput();
                waitFor();
            }
            else
            {
                _reader = ThreadUtil.spawn(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readProcessOutput();
                    }
                });
            }
        }
        catch (Exception e)
        {
            throw new ExProcess(e, 
                    "Failed creating background process").raise();
        }
        
        return this;
    }
    
    /**
     * Runs the process synchronously and waits for it to finish.
     * @return this for chaining.
     */
    public ExternalProcess start()
    {
        return start(true);
    }
    
    public int waitFor()
    {
        try
        {
            _exitCode = _process.waitFor();
            _logger.debug("exit code was : {}", _exitCode);
            // wait for the background reader to finish collecting the output
            if (_reader != null)
            {
                if (_logger.isTraceEnabled()) 
                    _logger.trace("joining reader");
                _reader.join();
                if (_logger.isTraceEnabled()) 
                    _logger.trace("reader completed");
            }
            return _exitCode;
        }
        catch (Exception e)
        {
            throw new ExProcess(e, 
                    "Failed waiting for process");
        }
    }
    
    protected String readProcessOutput()
    {
        try
        {
            // Drain the process output so the process does not block on a full buffer.
            InputStream stream = _process.getInputStream();
            Reader reader = new InputStreamReader(stream);
            StringBuilder sb = new StringBuilder();
            try
            {
                StringBuilder buff = new StringBuilder();
                int character;
                while ((character = reader.read()) != -1)
                {
                    // Each decoded char read is appended as is.
                    sb.appendCodePoint(character);
                    if (_lineAction != null && character == '\n')
                    {
                        int start = sb.lastIndexOf("\n", sb.length() - 2) + 1;
                        _lineAction.call(sb.substring(start, sb.length() - 1));
                    }
                    
                    if (_streamOutput || _logger.isDebugEnabled())
                    {
                        // Print the buffered output a line at a time, straight to the console
                        if (character == '\n')
                        {
                            // The newline itself is held back and starts the next chunk, so each
                            // write ends just before a newline.
                            AnsiConsole.out.write(buff.toString().getBytes());
                            buff.setLength(0);
                        }
                        buff.appendCodePoint(character);
                    }
                }
                
                // Print whatever follows the last newline once the stream ends.
                if ((_streamOutput || _logger.isDebugEnabled()) && buff.length() > 0)
                {
                    AnsiConsole.out.print(buff.toString());
                    buff.setLength(0);
                }
                
                // Stored so getOutput also works after an asynchronous start.
                return _output = sb.toString();
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            throw new ExProcess(
                    e, 
                    "Error reading process output").raise();
        }
    }
    
    /**
     * Returns the exit code from the most recently finished process,
     * or 0 if none.
     * @return exit code.
     */
    public int getExitCode()
    {
        return _exitCode;
    }
    
    /**
     * Returns the process output from the most recently finished process,
     * or null if none.
     * @return process output
     */
    public String getOutput()
    {
        return _output;
    }

    public Process getProcess()
    {
        return _process;
    }

    /**
     * Calls the action with each line of output (without its line end) as it is read.
     */
    public ExternalProcess onOutputLine(Action<String> action)
    {
        _lineAction = action;
        return this;
    }
}
