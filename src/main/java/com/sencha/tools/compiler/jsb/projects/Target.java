/*
 * Base for one project output file: it gathers the text of its listed JavaScript files into a
 * memory buffer, may compress it and prefix the project license, and writes it under the deploy
 * directory. create fixes the order: parseTarget resolves the output path once, a new buffer is
 * made, and the onCreate hook, writeIncludes and the onAfterWriteIncludes hook write into it.
 * afterCreate then post-processes the buffer, and save runs at once only when the static autoSave
 * is set. getContent, setContent and save use the buffer made by create, and project must be set
 * first because paths, compression and the license come from it.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class Target
{  
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public String id;
    public String name;
    
    /**
     * Raw output name; parseTarget overwrites it with the normalized relative name ending in a
     * single ".js".
     */
    public String target;
    
    public String file;
    
    public Project project;
    
    public boolean debug;

    /**
     * Full output path set by parseTarget; null until then.
     */
    private String _targetPath;
    
    /**
     * Set after the first parseTarget so the path is resolved only once, even if create runs
     * again.
     */
    private boolean _parsed;

    /**
     * Created anew by each create call, discarding earlier content; null before the first call.
     */
    private StringBuilderWriter _writer;
        
    public boolean compress;
    
    public boolean nocompress;
    
    /**
     * this controls if the build system should try to auto save after a target 
     * has been built
     */
    public static boolean autoSave = false;
    
    public String getTargetPath()
    {
        return _targetPath;
    }
    
    public String getContent()
    {
        return _writer.getBuilder().toString();
    }
    
    /**
     * Replaces the content: the buffer is cleared before the new text is appended.
     */
    public Target setContent(String content)
    {
        _writer.resetBuilder();
        append(_writer, content);
        return this;
    }

    public static class JsFile
    {
        public String name;
        public String text;
        public String path;
    }
    
    public List<JsFile> files = new ArrayList<JsFile>();
    
    /**
     * Written after files, in list order.
     */
    public List<JsFile> fileIncludes = new ArrayList<JsFile>();    
 
    public void create()
    {
        parseTarget();
        
        _writer = new StringBuilderWriter();
        
        onCreate(_writer);
        writeIncludes(_writer);
        
        onAfterWriteIncludes(_writer);
        
        afterCreate(_writer.getBuilder());
        
        if(autoSave)
        {
            save();
        }
    }
    
    public void save()
    {
        _logger.debug("saving file {}", _targetPath);
        FileUtil.writeFile(_targetPath, getContent());
        // The buffer is emptied after writing, so getContent then returns an empty string and
        // getTargetContent reads the saved file instead.
        _writer.resetBuilder();
    }
    
    public String getDefaultTarget()
    {
        // E.g. with id null and name "Ext Core" this gives "pkgs/extcore.js" on a '/' system.
        return "pkgs"
            + File.separator
            + ObjectUtil.notNull(new String[]{this.id, StringUtil.replace(this.name, " ", "").toLowerCase()})
            + ".js";
    }
    
    public void parseTarget()
    {
        if(_parsed)
        {
            return;
        }
        
        // Candidates in order: the explicit target, then file, then the default name.
        String target = ObjectUtil.notNull(new String[]{this.target, file, getDefaultTarget()});
        // A null or empty deployDir puts output relative to the working directory.
        String basePath = StringUtil.isNullOrEmpty(project.deployDir) ? "." : project.deployDir;
        String dir = null;
        target = PathUtil.normalizePathCharacters(target);
        
        // drop every '.js' occurrence and keep a single trailing extension
        if(target.contains(".js"))
        {
            target = target.replace(".js", "");
            target = target + ".js"; 
        }
        
        this.target = target;
        
        if (_logger.isTraceEnabled())
        {
            _logger.trace("target is {}", this.target);
        }
        
        // E.g. "pkgs/core.js" with deployDir "deploy" splits into dir "pkgs" and name "core.js",
        // giving "deploy/pkgs/core.js"; a name without a separator goes straight under the base
        // path.
        if(target.contains(File.separator))
        {
            dir = target.substring(0, target.lastIndexOf(File.separator ));
            target = target.substring(dir.length() + 1);
            target = basePath + File.separator + dir + File.separator + target;
        }
        else
        {
            target = basePath + File.separator + target;
        }
        
        _targetPath = target;
        
        if (_logger.isTraceEnabled())
        {
            _logger.trace("target path is {}", _targetPath);
        }
        
        _parsed = true;
    }
    
    public void afterCreate(StringBuilder builder)
    {
        // Compression runs before the license is added, so the header comment is kept in
        // compressed output.
        project.compressTarget(this);
        String content = getContent();
                
        //write license info out if given
        if(!StringUtil.isNullOrEmpty(project.licenseText))
        {
            String header = StringUtil.formatString("/*\n%s\n*/\n", project.licenseText);
            // The startsWith check prevents a second header when the content already begins with
            // it.
            if(content.startsWith(header) == false)
            {
                content = header + content;
                setContent(content);
            }
        }
    }
    
    /**
     * after files/fileIncludes are written out
     * @param writer
     */
    public void onAfterWriteIncludes(Writer writer)
    {   
    }
    
    /**
     * before files/fileIncludes are written out
     * @param writer
     */
    public void onCreate(Writer writer)
    {        
    }
    
    /**
     * any calls to build will call this method.  The writer
     * passed, is then used as scratch for the contents of the
     * build.
     */
    public void writeIncludes(Writer writer)
    {       
        // A local copy, so the files and fileIncludes lists are not changed by merging.
        List<JsFile> fileList = new ArrayList<JsFile>();
        fileList.addAll(files);
        
        String content = null;
        
        fileList.addAll(fileIncludes);        
        
        _logger.debug("  - {} file(s)  included in this target", fileList.size());
        
        for(JsFile file: fileList)
        {        
            String path = project.jsbDir + File.separator + getIncludePath(file);
            File f = new File(path);                     
            boolean found = false;
            
            // When the exact path does not exist, FileUtil.getAllFiles is asked for files under it
            // whose names contain ".js", and each existing one is appended with a blank line after
            // it.
            if (f.exists() == false)
            {         
                List<File> files = FileUtil.getAllFiles(path,  Filter.getFileNameFilter(new SubstringFilter(".js").setInclusive(true)));
                                
                for (File sf: files)
                {
                    if (sf.exists())
                    {
                        Target.append(writer, FileUtil.readUnicodeFile(sf));
                        Target.append(writer, "\n\n");    
                        found = true;                        
                    }                    
                }
                
                // Unmatched entries only log a warning and the build goes on; paths ending in
                // "app.js" are skipped without a warning.
                if(found == false && path.endsWith("app.js") == false)
                {
                    _logger.warn("File '{}' is either not existent or unreadble", path);
                }
                continue;                
            }
            
            // A single existing file is followed by one newline, unlike directory matches, which
            // get two.
            Target.append(writer, FileUtil.readUnicodeFile(f));
            Target.append(writer, "\n");            
        }
    }
    
    protected String getIncludePath(JsFile file)
    {
        try
        {
            // E.g. path "src\core\" and name "Ext.js" give "src/core/Ext.js"; URL decoding then
            // turns "%20" and "+" into spaces.
            String path = file.path.replace("\\", "/") + ObjectUtil.notNull(new String[]{file.name, file.text, ""});
            path = URLDecoder.decode(path, "UTF-8");
            return path;
        }
        catch (Exception e)
        {
            throw new ExBuild(e);
        }
    }

    /**
     * Turns the writer's checked exceptions into a raised ExBuild so callers need no try blocks.
     */
    protected static void append(Writer writer, String data)
    {
        try
        {
            writer.append(data);
        }
        catch(Exception e)
        {
            throw new ExBuild(e).raise();
        }
    }
    
    /**
     * Returns the buffer when it has text, and reads the file at the target path only when the
     * buffer is empty (for example after save) and that file exists.
     */
    public String getTargetContent()
    {   
        String data = getContent();
        
        if(StringUtil.isNullOrEmpty(data)
            && new File(getTargetPath()).exists())
        {
            data = FileUtil.readUnicodeFile(_targetPath);
        }
        return data;
    }
}
