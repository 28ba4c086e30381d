/*
 * Base for builders that write their output through a Writer: doBuild gets the writer, lets the
 * subclass's doConcat write, then closes the writer only if this class opened it. The writer is
 * created lazily on first use: in memory when no file name is set, otherwise on that file.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.Writer;

public abstract class BaseConcatenator
        extends BaseBuilder {

    private String _fileName;
    private Writer _writer;
    /**
     * True only for a writer opened here from the file name; a writer passed to setWriter belongs
     * to the caller and is left open.
     */
    private boolean _closeWriter = false;

    public String getFilename()
    {
        return _fileName;
    }

    public void setFilename(String file)
    {
        this._fileName = file;
    }

    public Writer getWriter()
    {
        if (_writer == null) {
            if (StringUtil.isNullOrEmpty(_fileName)) {
                _writer = new StringBuilderWriter();
            } else {
                _closeWriter = true;
                _writer = StreamUtil.createOutputStreamWriter(new File(_fileName));
            }
        }
        return _writer;
    }

    public void setWriter(Writer writer)
    {
        _closeWriter = false;
        _writer = writer;
    }

    @Override
    public CompilerContext doBuild(CompilerContext context) {
        try {
            Writer writer = getWriter();
            try {
                doConcat(context, writer);
                return context;

            } finally {
                if (_closeWriter) {
                    StreamUtil.close(writer);
                }

            }

        } catch (Exception ex) {
            throw new ExBuild(ex).raise();
        }
    }

    public abstract void doConcat(CompilerContext context, Writer writer);
}
