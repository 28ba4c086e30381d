/*
 * Builds one JavaScript output from the compiler context's current file set, then post-processes
 * it and writes it. Setters store options in fields, and execute runs them as a fixed pipeline.
 * First come optional namespace statements and alias and alternate-name metadata, then reference
 * optimization on the context and concatenation into one in-memory writer. After that comes either
 * comment stripping or compression, optional sandbox wrapping through a template, optional
 * beautification and finally writeData. The compression setters share _compress and _compressor,
 * so the last one called decides which compressor, if any, is used.
 */
package com.sencha.command.compile;

import com.sencha.ant.StripJS;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.beautifier.JsBeautifier;
import com.sencha.tools.compiler.builder.AliasesMetaDataGenerator;
import com.sencha.tools.compiler.builder.AlternateNamesMetaDataGenerator;
import com.sencha.tools.compiler.builder.MetaDataGenerator;
import com.sencha.tools.compiler.builder.NamespaceBuilder;
import com.sencha.tools.compiler.builder.ReferenceOptimizerBuilder;
import com.sencha.tools.compiler.builder.SimpleConcatenator;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

@Doc(value="Produce output file by concatenating the files in the current set")
public class ConcatenateCommand extends BaseOutputCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();

    @Doc(value="Compress generated file using default compressor (YUI)")
    public void setCompress(boolean enable) {
        // setCompress, setYui, setClosure and setUglify all write the same two fields. Enabling
        // one replaces any compressor chosen earlier, and disabling any of them turns compression
        // off entirely, even if a different compressor had been chosen.
        _compress = enable;
        if(enable) {
            _compressor = new YuiJavascriptCompressor();
        } else {
            _compressor = null;
        }
    }
    public boolean getCompress() { return _compress; }
    
    @Doc(value="Compress generated file using YUI Compressor")
    public void setYui(boolean enable) {
        _compress = enable;
        if(enable) {
            _compressor = new YuiJavascriptCompressor();
        } else {
            _compressor = null;
        }
    }
    /**
     * Returns true only when compression is on and the compressor is exactly this class. Because
     * setCompress(true) installs the YUI compressor, this also returns true after that call.
     */
    public boolean getYui() { return _compress && _compressor != null && _compressor.getClass().equals(YuiJavascriptCompressor.class); }

    @Doc(value="Compress generate file using Closure Compiler")
    public void setClosure(boolean enable) { 
        _compress = enable;
        if(enable) {
            _compressor = new ClosureCompressor();
        } else {
            _compressor = null;
        }
    }
    public boolean getClosure() { return _compress && _compressor != null && _compressor.getClass().equals(ClosureCompressor.class); }
    
    @Doc(value="Compress generate file using uglify-js")
    public void setUglify(boolean enable) {
        _compress = enable;
        if(enable) {
            _compressor = new UglifyCompressor();
        } else {
            _compressor = null;
        }
    }
    public boolean getUglify() { return _compress && _compressor != null && _compressor.getClass().equals(UglifyCompressor.class); }
    
    @Doc(value="Strip comments from the generated file")
    public void setStripComments(boolean enable) { _stripComments = enable; }
    
    @Doc(value="enables / disables reference optimization by converting string classnames to static references")
    public void setRemoveTextReferences(boolean enable) { _removeTextReferences = enable; }
    public boolean getRemoveTextReferences() { return _removeTextReferences; }
    
    @Doc(value="enables / disables beautification of sources after compilation")
    public void setBeautify(boolean enable) { 
        _beautify = enable; 
        // This turns compression off only at the moment of the call. A compression setter called
        // afterwards switches it back on, and execute would then compress first and beautify the
        // compressed text.
        if(_beautify) _compress = false;
    }
    public boolean getBeautify() { return _beautify; }
    
    // expects "jsPrefix:cssPrefix"
    public void setSandbox(String prefixes) {
        _sandbox = true; 
        // The first two colon-separated pieces become the prefixes. For "Ext4:x4-" the JS prefix
        // is "Ext4" and the CSS prefix is "x4-"; any further pieces are ignored.
        String[] parts = prefixes.split(":");
        _sandboxJsPrefix = parts[0];
        _sandboxCssPrefix = parts[1];
    }
    
    public void setMetadataBlock(boolean enable) {
        _includeMetadataBlock = enable;
    }
    
    
    
    private boolean _stripComments = false;
    private boolean _compress = false;
    private boolean _includeNamespaceStatements = false;
    private boolean _includeNamespace = false;
    private boolean _includeMetadataBlock = false;
    private Compressor _compressor;
    private boolean _sandbox;
    private String _sandboxJsPrefix;
    private String _sandboxCssPrefix;
    private boolean _beautify;
    /**
     * Defaults to true, so reference optimization runs unless it is explicitly disabled.
     */
    private boolean _removeTextReferences = true;
    
    ConcatenateCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }
    
    public void execute(@Configures(value="output-file") String outPath) {
        // A non-empty argument overrides any output file already configured, while null or empty
        // keeps the existing one.
        if(!StringUtil.isNullOrEmpty(outPath)) setOutputFile(outPath);

        CompilerContext context = getCompileCommands().getContext();
        StringBuilderWriter writer = new StringBuilderWriter();
        NamespaceBuilder nsBuilder = new NamespaceBuilder();
        SimpleConcatenator concat = new SimpleConcatenator(context);
        // The context's includeNamespace flag decides this. Namespace output is written first, so
        // it comes before the concatenated sources in the writer.
        if(context.includeNamespace()) {
            nsBuilder.doConcat(context, writer);
        }
        
        if(_includeMetadataBlock) {
            MetaDataGenerator metaGen = new AliasesMetaDataGenerator();
            metaGen.setTpl("Ext._aliasMetadata = {0};\n");
            metaGen.doConcat(context,writer);

            metaGen = new AlternateNamesMetaDataGenerator();
            metaGen.setTpl("Ext._alternatesMetadata = {0};");
            metaGen.doConcat(context,writer);
        }
        
        // The optimizer is given only the context, not the writer, and it runs before the sources
        // are concatenated.
        if(_removeTextReferences) {
            ReferenceOptimizerBuilder opt = new ReferenceOptimizerBuilder();
            opt.build(context);
        }
        
        // Generate concatenated file
        concat.doConcat(context,writer);
        
        String data = writer.getBuilder().toString();
        // The builder is cleared once its text has been taken into data.
        writer.resetBuilder();
        
        
        // comment stripping or compression if enabled
        if(_stripComments && !_compress) {
            // Stripping applies only when compression is off. With both flags set, the
            // compressor's output is used and the strip flag has no effect.
            _logger.info("Removing comments from output data");
            data = StripJS.strip(data, true, true, true, false);
        } else if(_compress && _compressor != null) {
            _logger.info("Compressing data with {}", _compressor.getClass().getSimpleName());
            data = _compressor.compress(data);
        }
        
        // Sandbox wrapping comes after compression or stripping, so the template receives that
        // processed text as its data value.
        if(_sandbox) {
            data = evaluateSandbox(data);
        }
        
        // Beautifying runs last before writing, after sandboxing, so it also reformats the
        // template text around the data.
        if(_beautify) {
            _logger.info("Beautifying concatenated output...");
            JsBeautifier beautifier = new JsBeautifier();
            data = beautifier.beautify(data);
        }
        
        // write output
        writeData(data);
    }
    
    private String evaluateSandbox(String data) {
        // getSandboxTemplate throws ExBuild before anything is read if the template file is
        // absent.
        String tpl = FileUtil.readFile(getSandboxTemplate());
        
        // These three keys are the values handed to the template: the CSS prefix, the JS prefix
        // and the processed output.
        Map<String,Object> context = new HashMap<String,Object>();
        
        context.put("cssPrefix", _sandboxCssPrefix);
        context.put("jsPrefix", _sandboxJsPrefix);
        context.put("data",data);
        
        XTemplateTransformer tx = new XTemplateTransformer();
        
        return tx.transform(tpl, context);
    }

    private String getSandboxTemplate() {
        // The template is looked up only in the framework config directory, with no fallback
        // location.
        String filename = "sandbox-template.js.tpl";
        
        _logger.trace("resolving {}", filename);
        // check framework config directory
        String configPath = this.getCompileCommands().getFrameworkConfigPath();
        File file = new File(configPath, filename);
        _logger.debug("checking for sandbox template at {}", file.getAbsolutePath());
        if(file.exists()) {
            return PathUtil.getAbsolutePath(file);
        } else {
            throw new ExBuild("Failed to locate sandbox template file {0}", filename);
        }
    }
    
}
