/*
 * Base class for Ant tasks that run Sencha code, plus static file and console helpers. execute
 * runs the subclass's doExecute, and on any failure it reports the build as finished before
 * rethrowing. Nested Property elements add themselves to _helpers when they are constructed.
 * getSencha applies them to the shared _options map, can then copy every Ant property over them,
 * and passes the map to a new Sencha instance. It then chooses a working directory, loads the
 * build environment and configures the instance.
 */
package com.sencha.ant;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;
import org.slf4j.Logger;

public abstract class BaseAntTask extends Task{

    @Override
    public void execute(){
        try{
            // catch(Throwable) also traps Errors, so any failure from doExecute takes the path
            // below.
            doExecute();
        }catch(Throwable t){
            Project proj = getProject();
            // The project is told the build finished with this cause before the wrapped exception
            // is raised.
            proj.fireBuildFinished(t);
            throw BasicException.wrap(t).raise();
        }
    }

    /**
     * Subclasses put their work here rather than overriding execute, so their failures are
     * reported as above.
     */
    abstract protected void doExecute();

    // ---------------------------------------------------------------------

    public static void close(InputStream stream){
        // Each close helper accepts null and swallows an IOException from close.
        if(stream != null){
            try{ stream.close(); }catch(IOException e){}
        }
    }

    public static void close(OutputStream stream){
        if(stream != null){
            try{ stream.close(); }catch(IOException e){}
        }
    }

    public static void close(Reader reader){
        if(reader != null){
            try{ reader.close(); }catch(IOException e){}
        }
    }

    public static void close(Writer writer){
        if(writer != null){
            try{ writer.close(); }catch(IOException e){}
        }
    }

    public static InputStreamReader createInputStreamReader(File file, String charset){
        FileInputStream stream = null;
        InputStreamReader reader=null;
        try{
            stream = new FileInputStream(file);
            reader = new InputStreamReader(stream,charset);
        }catch(Exception e){
            throw new RuntimeException("Cannot open file: \""+file+"\": "+e.getMessage(),e);
        }finally{
            // The reader is still null if its constructor failed, for example on an unknown
            // charset name, so the opened stream is closed here. On success the caller owns the
            // reader and must close it.
            if(reader == null){
                close(stream);
            }
        }
        return reader;
    }

    public static OutputStreamWriter createOutputStreamWriter(File file, String charset){
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try{
            // FileOutputStream truncates an existing file; the stream is closed in finally only
            // when the writer could not be built.
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream,charset);
        }catch(Exception e){
            throw new RuntimeException("Cannot create file: \""+file+"\": "+e.getMessage(),e);
        }finally{
            if(writer == null){
                close(stream);
            }
        }
        return writer;
    }

    public static void echo(String format, Object...params) {
        String s = format;
        // Formatting runs only when arguments are given, so echo("100%") prints "100%" instead of
        // failing on the lone '%'.
        if (params != null && params.length > 0) {
            s = String.format(format, params);
        }
        System.out.println(s);
    }

    public static String readFile(String fileName) {
        StringBuilder content = new StringBuilder();
        FileReader reader = null;
        char[] buffer = new char[8192];
        try {
            // FileReader decodes with the platform default charset; the text is read in 8192-char
            // chunks until read returns -1.
            reader=new FileReader(new File(fileName));
            int got;
            while ((got=reader.read(buffer, 0, buffer.length))!=-1) {
                content.append(buffer, 0, got);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(),e);
        } finally {
            if (reader!=null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }
        return content.toString();
    }

    public static void writeFile(String fileName, String content) {
        FileWriter writer=null;
        try {
            // FileWriter replaces any existing content and uses the platform default charset.
            writer=new FileWriter(new File(fileName));
            writer.write(content,0,content.length());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(),e);
        } finally {
            if (writer!=null) {
                try { writer.close(); } 
                catch (IOException ex) {
                    // A close failure is logged and rethrown, since buffered content may not have been written.
                    _logger.error("Could not close writer: " + fileName + "\nCause: " + ex.getMessage());
                    throw new RuntimeException(ex.getMessage(),ex);
                }
            }
        }
    }

    /**
     * Splits task text into command-line arguments: one argument per line (so a line keeps its
     * inner spaces), each trimmed; empty lines and lines starting with '#' are dropped.
     */
    protected String[] formatSenchaCmdArgs(String text){
        List<String> args = new ArrayList<String>();
        // Example: "-d\n  app build \n# note\n\n" gives ["-d", "app build"].
        for(String line : StringUtil.normalizeLineEndings(text).split("\n")){
            line = line.trim();
            if(!line.isEmpty() && !line.startsWith("#")){
                args.add(line);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    protected PropertyHelper getPropertyHelper(){
        return PropertyHelper.getPropertyHelper(getProject());
    }

    /*----------------------------------------------------------------------
       helper classes, properties and methods only used by it
    ----------------------------------------------------------------------*/

    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Inner, not static: each instance belongs to a task instance and reads that task's project.
     */
    public class Property {
        private String _name;
        private String _value;
        public Property(){
            // Registration happens in the constructor, so getSencha applies every constructed
            // Property, including one with no name set.
            _helpers.add(this);
        }
        public void setName(String  name){
            _name = name;
        }
        public void setValue(String value){
            _value = value;
        }
        public void apply(){
            Project p = getProject();
            // ${...} references are expanded when apply runs, not when the setters are called.
            _options.put(p.replaceProperties(_name),p.replaceProperties(_value));
        }
    }

    private final List<Property> _helpers = new ArrayList<Property>();


    /**
     * Lives as long as the task, so entries from earlier getSencha calls stay in the map.
     */
    private final Map<String,Object> _options = new HashMap<String,Object>();
    protected Sencha getSencha(String curDir, boolean inheritAll){
        Project proj = getProject();
        Sencha sencha = new Sencha(false);

        // Apply Task Options
        // --------------------------------------------
        for(Property p : _helpers){ p.apply(); }

        // Collect Ant Properties
        // --------------------------------------------
        if(inheritAll){        
            // This runs after the nested properties are applied, so an Ant property with the same
            // name overwrites a nested Property's value.
            for(Object key : proj.getProperties().keySet()){
                String name = key.toString();
                String value = proj.getProperty(name);
                _logger.debug("loading ant prop {} : {}", name, value);
                _options.put(name,value);
            }
        }

        // Load Sencha Env
        // --------------------------------------------
        sencha.getCustomConfiguration().setNewProperties(_options);
        String cwd = curDir;
        // Precedence: a non-empty curDir wins, then buildenvironment.load.dir from the options,
        // then ".". Example: curDir null with that key set to "${basedir}/app" gives that path,
        // expanded on the next line.
        if( StringUtil.isNullOrEmpty(cwd) ){
            if( _options.containsKey("buildenvironment.load.dir")  ){
                cwd = _options.get("buildenvironment.load.dir").toString();
            }else{
                cwd = ".";
            }
        }
        // The working directory must be set before the build environment is loaded, and configure
        // runs last with empty arguments.
        sencha.applyCurrentWorkingDirectory(proj.replaceProperties(cwd), false);
        sencha.loadBuildEnvironment();
        sencha.configure(new Arguments());
        return sencha;
    }
    protected Sencha getSencha(String curDir){
        // Defaults to copying all Ant properties.
        return getSencha(curDir,true);
    }
    protected Sencha getSencha(){
        // Null curDir falls back to the options or ".".
        return getSencha(null);
    }
}
