/*
 * Lists every source file in the cache as a path relative to the base path, with forward slashes.
 * The private each walks the files in cache order and hands each normalized path to a callback.
 * getData collects the paths into a list that the inherited doConcat writes as JSON into the
 * template, while text mode formats the template once per path, one line each.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FileNamesMetaDataGenerator
        extends MetaDataGenerator implements CompileCommands.TextFormatting {

    private interface Each {

        void process(String name) throws Exception;
    }

    public FileNamesMetaDataGenerator() {
        setTpl("bootstrap.loadScripts({0});");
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
    public void doConcat(SourceFileCache cache, final Writer writer) {
        if (isText()) {
            each(cache, new Each() {

                @Override
                public void process(String name) throws Exception {
                    // The raw path is the argument here, not JSON, so src/a.js under the default
                    // template gives the line bootstrap.loadScripts(src/a.js);.
                    writer.append(MessageFormat.format(getTpl(), name)).append(StringUtil.NewLine);
                }
            });
        } else {
            super.doConcat(cache, writer);
        }
    }

    @Override
    protected Object getData(SourceFileCache cache) {
        final List<String> array = new ArrayList<String>();

        each(cache, new Each() {

            @Override
            public void process(String name) throws Exception {
               array.add(name);
            }
        });

        return array;
    }

    private void each(SourceFileCache cache, Each each) {
        try {
            for (SourceFile sf : cache.getSourceFiles()) {
                each.process(normalizePath(sf));
            }
        } catch (Exception e) {
            // Exceptions from the callback, such as a failed write, come out wrapped in ExBuild.
            throw new ExBuild(e).raise();
        }

    }

    private boolean _isText = false;
}
