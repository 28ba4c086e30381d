/*
 * JavaScript compression step built on CompressTask. beginCompress reads the whole source into a
 * field and returns a new compressor. finishCompress passes that text to the compressor, together
 * with the line-break column, the verbose setting and this task's flags, and writes the result.
 * The field links the two calls, so they must run in that order for one file at a time.
 */
package com.sencha.ant;

import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CompressJS extends CompressTask<YuiJavascriptCompressor>
{
    private boolean _obfuscate = true;
    private boolean _preserveSemi = false;
    private boolean _disableOptimizations = false;

    private String _data;

    public void setDisableOptimizations(boolean b) {
        _disableOptimizations = b;
    }

    public void setObfuscate(boolean b) {
        _obfuscate = b;
    }

    public void setPreserveSemi(boolean b) {
        _preserveSemi = b;
    }

    @Override
    protected YuiJavascriptCompressor beginCompress(InputStreamReader reader) throws Exception
    {
        StringBuilderWriter writer = new StringBuilderWriter();
        StreamUtil.copyReaderToWriter(reader, writer);
        _data = writer.getBuilder().toString();

        return new YuiJavascriptCompressor();
    }

    @Override
    protected void finishCompress(OutputStreamWriter writer, YuiJavascriptCompressor compressor) throws Exception
    {
        writer.write(compressor.compress(_data, getLineBreak(), _obfuscate, getVerbose(), _preserveSemi, _disableOptimizations));
        // Cleared so the source text is not kept after its output has been written.
        _data = null;
    }
}
