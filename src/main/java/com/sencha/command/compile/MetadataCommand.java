/*
 * Writes one kind of class or file metadata from the compiler context to the output file. Setters
 * choose an InfoType and an output format. execute maps the type to a MetaDataGenerator through
 * getConcatenator, applies the base path, template, text mode and separator, runs the generator
 * into an in-memory writer and writes the result. The format setters share _template, so the last
 * one called wins, and setManifest also selects JSON.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExState;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.AliasesMetaDataGenerator;
import com.sencha.tools.compiler.builder.AlternateNamesMetaDataGenerator;
import com.sencha.tools.compiler.builder.DefinitionsMetaDataGenerator;
import com.sencha.tools.compiler.builder.FileNamesMetaDataGenerator;
import com.sencha.tools.compiler.builder.LoaderPathsMetaDataGenerator;
import com.sencha.tools.compiler.builder.ManifestMetadataGenerator;
import com.sencha.tools.compiler.builder.MetaDataGenerator;
import com.sencha.tools.compiler.builder.PackagesMetaDataGenerator;
import com.sencha.util.StringBuilderWriter;

import java.io.File;

@Doc("Generates information about the classes and files in the classpath")
public class MetadataCommand extends BaseOutputCommand {

	MetadataCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    @Doc("Generate dynamic loader path information")
	@DocGroup("Data Type")
	@DocGroupDescription("Choose one of the following options")
	public void setLoaderPaths(boolean enable) { setInfoType(InfoType.LoaderPaths); }
	
	@Doc("Generate class name to alias information")
	@DocGroup("Data Type")
	public void setAlias(boolean enable) {
		setInfoType(InfoType.Alias);
	}
	
	@Doc("Generate class alternate name information")
	@DocGroup("Data Type")
	public void setAlternates(boolean enable) {
		setInfoType(InfoType.Alternates);
	}
	
	@Doc("Generate source file name information")
	@DocGroup("Data Type")
	public void setFilenames(boolean enable) {
		setInfoType(InfoType.Filenames);
	}
	
	@Doc("Generate symbol information")
	@DocGroup("Data Type")
	public void setDefinitions(boolean enable) {
		setInfoType(InfoType.Definitions);
	}
	
	@Doc(value="Generate a class definition manifest file")
	@DocGroup("Data Type")
	public void setManifest(boolean enable) {
		setInfoType(InfoType.Manifest);
		// This switches manifest output to JSON, but a later setTpl or setJsonp call still
		// replaces the template.
		setJson(true);
	}
	
	@Doc("Generate the list of required packages")
	@DocGroup("Data Type")
	public void setPackages(boolean enable) {
		setInfoType(InfoType.Packages);
	}
	
	@Doc(value="Set the base path for relative path references")
	public void setBasePath(String path) {
		_basePath = path;
	}
	
	@Doc(value="Generate data in JSON format")
	@DocGroup("Format")
	@DocGroupDescription("Choose one of the following options")
	public void setJson(boolean v) {
		_isText = false;
		_template = "{0}";
	}
	
	@Doc(value="Generate data in JSONP format using the given function")
	@DocGroup("Format")
	public void setJsonp(String wrapper) {
		_isText = false;
		// For the wrapper "cb" the template becomes "cb({0});".
		_template = wrapper + "({0});";
	}
	
	@Doc(value="The line template for generating filenames as text (e.g. <script src=\"{0}\"></script>)")
	@DocGroup("Format")
	public void setTpl(String tpl) {
		// Unlike setJson and setJsonp, this leaves _isText unchanged, so text mode stays on unless
		// a JSON setter was also called.
		_template = tpl;
	}
	
	@Doc(value="The delimiter character used to separate multiple templates")
	public void setSeparator(String sep) {
		_separator = sep;
	}
	
	@Doc("Selects the info type to operate on for this metadata command.")
	@Required
	public void setInfoType(InfoType type) { _infoType = type; }
	public InfoType getInfoType() { return _infoType; }
	
	@Override
	public void execute() {
		StringBuilderWriter writer = new StringBuilderWriter();
		CompilerContext context = getCompileCommands().getContext();
		MetaDataGenerator concatenator = getConcatenator();
		// Without an explicit base path, the absolute parent directory of the output file is used.
		// For example, the output "build/meta.js" gives the absolute path of "build".
		if(_basePath == null) {
			_basePath = new File(getOutputFile()).getAbsoluteFile().getParent();
		}
		
		// Template and separator are pushed to the generator only when set; otherwise the
		// generator keeps whatever it already has.
		if(_template != null) {
			concatenator.setTpl(_template);
		}
		
		// Only generators that implement TextFormatting are told whether text mode is on.
		if(concatenator instanceof CompileCommands.TextFormatting) {
			((CompileCommands.TextFormatting)concatenator).setText(_isText);
		}
		
		if(_separator != null) {
			concatenator.setSeparator(_separator);
		}

		concatenator.setBasePath(_basePath).doConcat(context, writer);
		writeData(writer.getBuilder().toString());
	}
	
	public MetaDataGenerator getConcatenator() {
		InfoType type = getInfoType();
		switch(type) {
			case Alias:
				return new AliasesMetaDataGenerator();
			case Alternates:
				return new AlternateNamesMetaDataGenerator();
			case Filenames:
				return new FileNamesMetaDataGenerator();
			case LoaderPaths:
				return new LoaderPathsMetaDataGenerator();
			case Manifest:
				return new ManifestMetadataGenerator();
			case Definitions:
				return new DefinitionsMetaDataGenerator();
			case Packages:
				return new PackagesMetaDataGenerator();
			default:
				// Every current constant has a case, so this is reached only for a constant that
				// has no case. A null type fails at the switch before it gets here.
				throw new ExState("Invalid DataType selected {0}", type).raise();
		}
	}
	
	private String _template = null;
	private String _separator = null;
	/**
	 * Text mode is the default until setJson or setJsonp clears it.
	 */
	private boolean _isText = true;
	private String _basePath = null;
	private InfoType _infoType;

	public enum InfoType {
    	@Doc("processes class name to alias information") Alias,
    	@Doc("processes alternate class name information") Alternates,
    	@Doc("processes file name information for currently selected source files") Filenames,
    	@Doc("processes path configurations for the dynamic loader (Ext.Loader)") LoaderPaths,
    	@Doc("processes class definition manifest information") Manifest,
    	@Doc("processes symbol information") Definitions,
    	@Doc("processes required packages and produces package name / version info") Packages
    }
	
}
