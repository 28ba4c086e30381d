/*
 * Drives a line-by-line pass over text. Each line read from the input is offered to the subclass's
 * parseDirective. A returned directive goes to onEndDirective or onBeginDirective according to its
 * end-tag flag, and any other line goes to onContentLine. onComplete runs once after the last
 * line. Output comes only from the subclass hooks, through the writer passed along. The string
 * overloads wrap the text in a StringReader, and the one-argument form collects the output in a
 * StringBuilderWriter and returns it.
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

public abstract class BaseDirectiveParser{
    private static final Logger _logger=SenchaLogManager.getLogger();

    protected abstract BaseDirective parseDirective(String line);
    protected abstract void onComplete(Reader reader,Writer writer);
    protected abstract void onContentLine(String line);
    protected abstract void onBeginDirective(BaseDirective directive,Reader reader,Writer writer);
    protected abstract void onEndDirective(BaseDirective directive,Reader reader,Writer writer);

    public void parse(Reader input,Writer output){
        BufferedReader reader=new BufferedReader(input);
        String line=null;

        try{
            // readLine returns null at the end of the stream, which ends the loop; each line is
            // handled either as a directive or as content, never both.
            while((line=reader.readLine())!=null){
                BaseDirective dir=parseDirective(line);
                if(dir!=null){
                    if(dir.isEndTag()){
                        _logger.debug("Found end directive {}",dir.getName());
                        onEndDirective(dir,input,output);
                    }else{
                        _logger.debug("Found begin directive {}",dir.getName());
                        onBeginDirective(dir,input,output);
                    }
                }else{
                    onContentLine(line);
                }
            }
            onComplete(input,output);
        }catch(Exception e){
            // Any failure, from reading or from a subclass hook, is rethrown as ExParse, and
            // onComplete is then skipped.
            throw new ExParse(e).raise();

        }
    }
    
    public void parse(String data,Writer writer){
        Reader reader=new StringReader(data);
        parse(reader,writer);
    }
    
    public String parse(String data){
        StringBuilderWriter writer=new StringBuilderWriter();
        parse(data,writer);
        return writer.getBuilder().toString();
    }
    
}
