/*
 * Generates class metadata for one or more directories and writes it as JSON to a chosen file. The
 * command gathers directories and an output path, then runs the compiler's metadata command in
 * manifest mode on those directories as its classpath, and destroys the compiler afterward even if
 * that run fails.
 */
package com.sencha.command.manifest;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.MetadataCommand;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Commands that produce class metadata through the compiler's metadata command.
 */
@Doc("Extract class metadata")
public class ManifestCommands extends Commands
{
    @Doc("Generate a list of metadata for all classes found in the given directories")
    public class CreateCommand extends Command
    {
        /**
         * Values from every setPath call are appended here, and duplicates are kept.
         */
        private List<String> _paths = new ArrayList<String>();
        private String _outputFile;

        @Required
        @Doc("The directory path(s) that contains all classes")
        public void setPath(String path)
        {
            // A value such as "src,lib" adds the two entries "src" and "lib".
            Collections.addAll(_paths, path.split(","));
        }

        @Required
        @Doc("The file path to write the results to in JSON format.")
        public void setOutputPath(String output)
        {
            _outputFile = output;
        }

        public void execute(@Configures("output-path") String outpath)
        {
            // A non-empty configured output-path replaces any value set through setOutputPath.
            if (!StringUtil.isNullOrEmpty(outpath)) {
                setOutputPath(outpath);
            }

            CompileCommands compiler = new CompileCommands();

            try {
                // The paths are joined back with commas, so ["src","lib"] becomes the classpath
                // "src,lib".
                compiler.setClasspath(StringUtil.join(_paths, ","));
                MetadataCommand meta = compiler.createMetadata();
                meta.setManifest(true);
                meta.setOutputFile(_outputFile);
                meta.execute();
            } finally {
                // The compiler is torn down here so it is released even when the metadata command
                // throws.
                compiler.destroy();
            }
        }
    }

    public CreateCommand createCreate()
    {
        return new CreateCommand();
    }
}
