/*
 * Reports, for every class in the source cache, the classes it requires and uses, either as text
 * directives or as a JSON map. The private each method walks files and classes in cache order and
 * drives an Each callback: beginClass once per class, then addRequires for each entry of
 * getAllRequirements, then addUses for each entry of getUses. In text mode doConcat uses a
 * callback that writes directive lines; otherwise it falls back to the inherited JSON path, whose
 * data comes from the map-building callback in getData.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DefinitionsMetaDataGenerator extends MetaDataGenerator implements CompileCommands.TextFormatting {
    private interface Each {
        public void beginClass(String className) throws Exception;
        public void addRequires(String className) throws Exception;
        public void addUses(String className) throws Exception;
    }

    public DefinitionsMetaDataGenerator() {
        // getSubTpl reads the three '#'-separated pieces as indices 0, 1 and 2, giving the define,
        // require and uses line formats.
        setTpl("//@define {0}#//@require {0}#//@uses {0}");
        setSeparator("#");
    }

    @Override
    public boolean isText() {
        return _isText;
    }

    @Override
    public void setText(boolean b) {
        _isText = b;
    }

    @Override
    public void doConcat(SourceFileCache cache, final Writer writer)
    {
        if(isText()) {
            final String defineTpl = getSubTpl(0);
            final String requiresTpl = getSubTpl(1);
            final String usesTpl = getSubTpl(2);

            each(cache, new Each(){
                // Counts the classes written so far, so a blank line separates classes but none
                // comes before the first: for A then B the output is A's define line, A's require
                // and uses lines, a blank line, then B's define line.
                int count = 0;
                public void beginClass(String className) throws Exception
                {
                    // When the define piece is missing this returns before the count changes, so
                    // no class headers and no blank separators are written.
                    if(defineTpl == null){
                        return;
                    }
                    if(count > 0){
                        writer.append(StringUtil.NewLine);
                    }
                    ++count;
                    writer.append(MessageFormat.format(defineTpl, className)).append(StringUtil.NewLine);
                }
                
                public void addRequires(String className) throws Exception
                {
                    if(requiresTpl == null){
                        return;
                    }
                    writer.append(MessageFormat.format(requiresTpl, className)).append(StringUtil.NewLine);
                }
                
                public void addUses(String className) throws Exception
                {
                    if(usesTpl == null){
                        return;
                    }
                    writer.append(MessageFormat.format(usesTpl, className)).append(StringUtil.NewLine);
                }
            });
        }
        else {
            super.doConcat(cache, writer);
        }
    }
    
    @Override
    protected Object getData(SourceFileCache cache)
    {
        final Map<String, Object> map = new HashMap<String, Object>();

        each(cache, new Each(){
            // Reassigned in each beginClass, so the add calls always fill the lists of the class
            // most recently begun; each therefore has to call beginClass first.
            List<String> requires;
            List<String> uses;

            public void beginClass(String className) throws Exception
            {
                requires = new ArrayList<String>();
                uses = new ArrayList<String>();
                
                Map<String, Object> subMap = new HashMap<String, Object>();
                // A class name that occurs twice replaces the earlier entry with a fresh pair of
                // lists.
                map.put(className, subMap);
                
                subMap.put("requires", requires);
                subMap.put("uses", uses);
            }
            
            public void addRequires(String className) throws Exception
            {
               requires.add(className);
            }
            
            public void addUses(String className) throws Exception
            {
                uses.add(className);
            }});
        
        return map;
    }
    
    private void each(SourceFileCache cache, Each each) {
        try {
            for (SourceFile sf : cache.getSourceFiles()) {
                for (MetaClassDefinition mcd : sf.getClasses()) {
                    each.beginClass(mcd.className);
                    ListIterator requiresLitr = mcd.getAllRequirements().listIterator();
                    while(requiresLitr.hasNext()) {
                        each.addRequires(requiresLitr.next().toString());
                    }
                    
                    ListIterator usesLitr = mcd.getUses().listIterator();
                    while(usesLitr.hasNext()) {
                        each.addUses(usesLitr.next().toString());
                    }
                    
                }
            }
        } catch (Exception e) {
             // Any failure from the callbacks, such as a writer error, is rethrown wrapped in
             // ExBuild.
             throw new ExBuild(e).raise();
        }
    }

    /**
     * Off by default, so doConcat emits the JSON form unless setText(true) is called.
     */
    private boolean _isText = false;
}
