/*
 * Compiles one input file to one output file through a FashionHost that is created on first use
 * and reused. The output type passed along stays "css" unless setOutputType changes it.
 */
package com.sencha.command.fashion;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.tools.fashion.FashionHost;

@Private
@Doc("Compile a SASS file using Sencha Fashion.")
public class FashionCommand extends Command {
	private String _outputType = "css";
	private FashionHost _fashion;	
	
	public FashionCommand() { }
        
    public void execute(String inputFile, String outputFile) {
        getFashionHost().processToFile(inputFile, outputFile, _outputType);
    }
    
    @Doc("Set the type of output (css or json). Defaults to css.")
    public void setOutputType(String outputType) {
    	_outputType = outputType;
    }
	
	public FashionHost getFashionHost() {
		if (_fashion == null) {
			_fashion = new FashionHost();
		}
		return _fashion;
	}
}
