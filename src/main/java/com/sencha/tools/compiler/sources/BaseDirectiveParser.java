/*
 * Scans text line by line and sends each line either to directive hooks or to a content hook, all
 * supplied by subclasses. parse asks parseDirective to recognize each line; end tags go to
 * onEndDirective, other directives go to onBeginDirective, and unrecognized lines go to
 * onContentLine. onComplete runs once the input is exhausted. The string overloads wrap the input
 * in a reader and gather the output into a string.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringBuilderWriter;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.slf4j.Logger;

public abstract class BaseDirectiveParser {

    private static final Logger _logger = SenchaLogManager.getLogger();
    
    
    /**
     * Clears the builder only after the write succeeds, so the text stays in the builder if
     * writing fails. An empty builder writes nothing, and write errors surface as ExParse.
     */
    protected static final void flushStringBuilder(StringBuilder data, Writer out) {
        if (data.length() > 0) {
            char[] chars = data.toString().toCharArray();
            try {
                out.write(chars, 0, chars.length);
                data.setLength(0);
            } catch(Exception e) {
                throw new ExParse(e).raise();
            }
        }
    }

    protected abstract BaseDirective parseDirective(String line);
        
    protected abstract void onComplete(Reader in, Writer out);
    
    protected abstract void onContentLine(String line);
    
    protected abstract void onBeginDirective(BaseDirective dir, Reader in, Writer out);
    
    protected abstract void onEndDirective(BaseDirective dir, Reader in, Writer out);

    public void parse(Reader in, Writer out) {
        BufferedReader reader = new BufferedReader(in);
        String line = null;
        try {
            // readLine strips line terminators, so the hooks receive lines without them.
            while ((line=reader.readLine()) != null) {
                BaseDirective dir = parseDirective(line); 
                // A null result means the line is ordinary content rather than a directive.
                if(dir != null) {
                    if(dir.isEndTag()) {
                        if (_logger.isTraceEnabled())
                            _logger.trace("Found end directive {}", dir.getName());
                        onEndDirective(dir, in, out);
                    }
                    else {
                        if (_logger.isTraceEnabled())
                            _logger.trace("Found begin directive {}", dir.getName());
                        onBeginDirective(dir, in, out);
                    }
                }
                else {
                    onContentLine(line);
                }
            }
            // Runs only after every line has been read and handled without error.
            onComplete(in, out);
        } catch(Exception e) {
            throw new ExParse(e).raise();
        }
        
    }
    
    public void parse(String data, Writer out) {
        parse(new StringReader(data),out);
    }
    
    /**
     * Returns everything the hooks wrote to the in-memory writer.
     */
    public String parse(String data) {
        StringBuilderWriter out = new StringBuilderWriter();
        parse(data,out);
        return out.getBuilder().toString();
    }

}
