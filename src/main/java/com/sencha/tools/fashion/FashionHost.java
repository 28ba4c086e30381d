/*
 * Compiles a stylesheet source by calling the script function fashionBuild inside a JavaScript
 * host that is built once per instance. The constructor publishes the compass and blueprint
 * stylesheet paths under the install base directory, then loads the JSON, ant-util and main
 * scripts. process passes the absolute input path and the output type to the script through global
 * variables and reads the result back from another global; processToFile writes that text to a
 * file.
 */
package com.sencha.tools.fashion;

import com.sencha.util.FileUtil;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.io.File;

public class FashionHost {

    private static final String DEFAULT_OUTPUT_TYPE = "css";

    private final JavaScriptHost _js;

    public FashionHost() {
        _js = new JavaScriptHost();
        String baseDir = Locator.getBaseDir() + File.separator;
        _js.set("compassPath", baseDir + "fashion/lib/compass/stylesheets/");
        _js.set("blueprintPath", baseDir + "fashion/lib/blueprint/stylesheets/");
        _js.load(new File(baseDir + "ant/JSON.js"));
        _js.load(new File(baseDir + "ant/ant-util.js"));
        _js.load(new File(baseDir + "fashion/src/main.js"));
    }

    //--------------------------------------------------------------------------

    public String process(String inputFile) {
        return process(inputFile, DEFAULT_OUTPUT_TYPE);
    }

    public String process(String inputFile, String outputType) {
        inputFile = PathUtil.getAbsolutePath(inputFile);
        _js.set("$inputFile", inputFile);
        _js.set("$outputType", outputType);
        _js.eval(null, "$outputData = fashionBuild($inputFile, $outputType);");

        String result = _js.get("$outputData").toString();
        // The globals are cleared after the result is read, so the long-lived host does not keep
        // the last output or input between calls.
        _js.set("$outputData", null);
        _js.set("$inputFile", null);
        _js.set("$outputType", null);

        return result;
    }

    public void processToFile(String inputFile, String outputFile) {
        processToFile(inputFile, outputFile, DEFAULT_OUTPUT_TYPE);
    }

    public void processToFile(String inputFile, String outputFile, String outputType) {
        outputFile = PathUtil.getAbsolutePath(outputFile);
        String output = process(inputFile, outputType);
        FileUtil.writeFile(outputFile, output);
    }

    //--------------------------------------------------------------------------

    public JavaScriptHost getJavaScriptHost() {
        return _js;
    }
}
