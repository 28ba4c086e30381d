package com.sencha.tools.generator;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.Map;

/**
 * The transformer of template files that are not templates: the output is the input unchanged.
 * Files are copied byte for byte, so binary files (images, archives) come through intact.
 */
public class NullTransformer extends Transformer {
    @Override
    public String transform(String source, Map<String, Object> context) {
        return source;
    }

    @Override
    public void transform(File input, File output, Map<String, Object> context) {
        FileUtil.copyFile(input, output);
    }
}
