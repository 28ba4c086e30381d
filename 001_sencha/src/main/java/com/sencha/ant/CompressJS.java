/*
 * Ant compression task for JavaScript that works in two phases. beginCompress buffers the whole
 * input in _data and builds a compressor with a build environment loaded from the project base
 * directory. finishCompress compresses that buffer and writes the result. Because the buffer is a
 * shared field, each begin must be followed by its own finish on the same instance before the next
 * input.
 */
package com.sencha.ant;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CompressJS extends CompressTask<CmdJavascriptCompressor>
{
    public void setDisableOptimizations(boolean disableOptimizations) {
        _disableOptimizations = disableOptimizations;
    }
    private boolean _disableOptimizations;

    public void setObfuscate(boolean obfuscate) {
        _obfuscate = obfuscate;
    }
    private boolean _obfuscate = true;

    public void setPreserveSemi(boolean preserveSemi) {
        _preserveSemi = preserveSemi;
    }
    private boolean _preserveSemi;

    private String _data;

    @Override
    protected CmdJavascriptCompressor beginCompress(InputStreamReader reader) throws Exception
    {
        StringBuilderWriter writer = new StringBuilderWriter();
        StreamUtil.copyReaderToWriter(reader, writer);
        _data = writer.getBuilder().toString();

        CmdJavascriptCompressor compressor = new CmdJavascriptCompressor();
        compressor.setBuildEnvironment(BuildEnvironment.load(null, getProject().getBaseDir()));

        return compressor;
    }

    @Override
    protected void finishCompress(OutputStreamWriter writer, CmdJavascriptCompressor compressor) throws Exception
    {
        writer.write(compressor.compress(_data));
        // Clearing the buffer releases the source text once the result is written.
        _data = null;
    }
}
