/*
 * Starts external commands through a ProcessBuilder wrapped in ExternalProcess. Every variant
 * merges stderr into stdout and adds the env entries, converted to strings by Converter, on top of
 * the inherited environment. spawn starts the process, passing sync through to
 * ExternalProcess.start. exec also calls waitFor before returning, while create only prepares the
 * process and leaves starting it to the caller. Variants without a working directory use ".", the
 * current directory.
 */
package com.sencha.util;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ProcessUtil 
{
    public static ExternalProcess spawn(
        String[] cmd, File workingDir, Map<String, Object> env, boolean sync) 
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(workingDir);
        pb.command(cmd);
        pb.redirectErrorStream(true);
        
        if (env != null) 
        {
            // A null env map keeps the inherited environment unchanged; an entry whose key already
            // exists overrides that variable.
            for (Map.Entry<String, Object> entry : env.entrySet()) 
            {
                pb.environment().put(entry.getKey(), Converter.convert(entry.getValue(), String.class));
            } 
        }
            
        return new ExternalProcess(pb).start(sync);
    }
        
    public static ExternalProcess spawn(
        String[] cmd, File workingDir) 
    {
        return spawn(cmd, workingDir, null, true);
    }

    public static ExternalProcess spawn(
        String[] cmd) 
    {
        return spawn(cmd, new File("."), null, true);
    }
    
    public static ExternalProcess exec(
        String[] cmd, File workingDir, Map<String, Object> env) 
    {
        // The process is returned only after waitFor has been called on it.
        ExternalProcess p = spawn(cmd, workingDir, env, true);
        p.waitFor();
        return p;
    }
        
    public static ExternalProcess exec(
        String[] cmd, File workingDir) 
    {
        return exec(cmd, workingDir, null);
    }

    public static ExternalProcess exec(
        String... cmd) 
    {
        return exec(cmd, new File("."), null);
    }

    public static ExternalProcess exec(List<String> cmd)
    {
        return exec(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Prepares a process (stderr merged into stdout, env added to the inherited environment) that is
     * not started yet.
     */
    public static ExternalProcess create(List<String> cmd, File workingDir, Map<String, Object> env)
    {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(workingDir);
        pb.redirectErrorStream(true);
        if (env != null)
        {
            for (Map.Entry<String, Object> entry : env.entrySet())
            {
                pb.environment().put(entry.getKey(), Converter.convert(entry.getValue(), String.class));
            }
        }
        return new ExternalProcess(pb);
    }
}
