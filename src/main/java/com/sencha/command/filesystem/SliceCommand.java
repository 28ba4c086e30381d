/*
 * Command that takes three paths through its setters and hands them to a Slicer, with a log line
 * before and after the work. The fields start null and are filled only by those setters, so
 * execute depends on all three being set first.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Slicer;

import org.slf4j.Logger;

/**
 * Cuts the images a widget manifest names out of a rendered page image.
 */
@Doc("Generates image slices from a given image using a widget manifest")
public class SliceCommand extends Command {
    @Required
    @Doc("The image file to slice")
    public void setImageFile(String path) {
        _imageFile = path;
    }

    @Required
    @Doc("The widget manifest (JSON) naming the slices")
    public void setDataFile(String path) {
        _dataFile = path;
    }

    @Required
    @Doc("The folder to which the slices are written")
    public void setOutputPath(String path) {
        _outputPath = path;
    }

    public void execute() {
        _logger.info("Slicing images");
        // Each call returns the Slicer so the steps chain: the manifest is read and the output
        // folder set before the image is loaded and sliced.
        new Slicer()
                .loadManifest(_dataFile)
                .setOutputFolder(_outputPath)
                .loadImage(_imageFile)
                .sliceWidgets();
        _logger.info("Slice complete");
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _imageFile;
    private String _dataFile;
    private String _outputPath;
}
