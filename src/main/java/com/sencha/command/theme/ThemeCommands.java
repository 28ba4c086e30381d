/*
 * Builds theme images from an HTML page in one of two ways. When a theme name comes from the
 * argument or the property, BuildCommand hands the work to the application's Ant target
 * refresh-theme. Otherwise it normalizes the paths, then runs CaptureCommand to screenshot the
 * page with PhantomJS into an image file and a data file. SliceCommand then cuts that image into
 * output files guided by the data file. GenerateCommand separately writes a starter theme page
 * from a template, and the create methods supply fresh instances of the inner commands.
 */
package com.sencha.command.theme;

import com.sencha.ant.AntRunner;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseConfigCommands;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.tools.generator.Generator;
import com.sencha.tools.slicer.Slicer;
import com.sencha.util.Configuration;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * The command classes are non-static inner classes, so each instance belongs to a ThemeCommands
 * instance, as the create methods at the end provide.
 */
@Doc("Builds a set of theme images from a given html page")
public class ThemeCommands extends BaseConfigCommands
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    @Doc("Builds a custom theme from a given page")
    public class BuildCommand extends Command
    {
        private String _page;
        private String _outputPath;
        private String _imageFile;
        private boolean _clearImageFile = true;
        private String _dataFile;
        private boolean _clearDataFile = true;
        private String _themeName;
        /**
         * Passed to the Ant build as args.environment when a theme name is used; it defaults to
         * production.
         */
        private String _environment = "production";

        @Doc("the page to slice")
        public void setPage(String path)
        {
            _page = path;
        }

        @Doc("the destination path for the sliced images")
        public void setOutputPath(String path)
        {
            _outputPath = path;
        }

        @Doc("The name of the theme to build")
        public void setThemeName(String name) {
            _themeName = name;
        }

        /**
         * Naming the image file explicitly turns off its deletion after the build, so a
         * caller-supplied file is kept while a generated one is removed.
         */
        public void setImageFile(String file)
        {
            _imageFile = file;
            _clearImageFile = false;
        }

        /**
         * Naming the data file works the same way: setting it clears the delete flag, and only a
         * generated data file is removed after slicing.
         */
        public void setDataFile(String file)
        {
            _dataFile = file;
            _clearDataFile = false;
        }

        public void setEnvironment(String env)
        {
            _environment = env;
        }

        public String getEnvironment()
        {
            return _environment;
        }

        public void execute(
                @Configures("theme-name") String themeName,
                @Configures("environment") String environment
        )
        {
            // A null or empty argument falls back to the themeName property. If a name results,
            // the Ant branch runs; otherwise page and output path must have been set for the
            // capture-and-slice branch.
            if (StringUtil.isNullOrEmpty(themeName)) {
                themeName = _themeName;
            }

            if (!StringUtil.isNullOrEmpty(themeName)) {
                String appDir = mustGetApplicationPath();
                String buildDir = getConfiguration().get("workspace.build.dir").toString();
                // For example, theme dark in app dir /app with build dir /ws/build gives page
                // /app/resources/theme/dark/theme.html and output /ws/build/resources/images/dark.
                // These values overwrite anything given to setPage or setOutputPath.
                String themeDir = PathUtil.join(appDir, "resources", "theme", themeName);
                _page = PathUtil.join(themeDir, "theme.html");
                _outputPath = PathUtil.join(buildDir, "resources", "images", themeName);

                AntRunner runner = new AntRunner();

                Configuration config = getConfiguration();

                runner.setConfiguration(config);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("args.themeName", _themeName);
                params.put("args.environment", _environment);

                // The Ant target refresh-theme in the application's build.xml does the rest of
                // this branch's work, using the shared configuration and the two args properties.
                runner.run(new File(appDir, "build.xml"), "refresh-theme", params, null);

            } else {

                // Both checks run before any file is touched, so a missing page or output path
                // fails without creating directories.
                if (StringUtil.isNullOrEmpty(_page)) {
                    throw new ExState("the page property is required.").raise();
                }

                if (StringUtil.isNullOrEmpty(_outputPath)) {
                    throw new ExState("the output-path property is required").raise();
                }

                _logger.info("Building theme");

                // An unset file gets a random UUID name ending in .png or .json. A relative name
                // like this resolves against the current directory, and because its clear flag is
                // still true, it is deleted after slicing.
                String imageFile = StringUtil.isNullOrEmpty(_imageFile) ? UUID.randomUUID().toString() + ".png" : _imageFile;
                String dataFile = StringUtil.isNullOrEmpty(_dataFile) ? UUID.randomUUID().toString() + ".json" : _dataFile;

                try {
                    String basePath = new File(".").getCanonicalPath();

                    // The parent directories of the page, image and data files are created first,
                    // along with the output directory itself, so the PhantomJS process and the
                    // slicer have somewhere to write.
                    PathUtil.ensurePathExists(new File(_page).getAbsoluteFile().getParentFile());
                    PathUtil.ensurePathExists(new File(imageFile).getAbsoluteFile().getParentFile());
                    PathUtil.ensurePathExists(new File(dataFile).getAbsoluteFile().getParentFile());
                    PathUtil.ensurePathExists(new File(_outputPath).getAbsoluteFile());

                    // Each path is canonicalized and then rewritten against the canonical current
                    // directory through PathUtil.getRelativePath. This gives capture and slice the
                    // same form of every path.
                    _page = PathUtil.getRelativePath(basePath, new File(_page).getCanonicalPath());
                    imageFile = PathUtil.getRelativePath(basePath, new File(imageFile).getCanonicalPath());
                    dataFile = PathUtil.getRelativePath(basePath, new File(dataFile).getCanonicalPath());
                    _outputPath = PathUtil.getRelativePath(basePath, new File(_outputPath).getCanonicalPath());

                    // Separators are converted so the strings passed to the script and the slicer
                    // use one form on every platform.
                    _page = PathUtil.convertPathCharsToUnix(_page);
                    imageFile = PathUtil.convertPathCharsToUnix(imageFile);
                    dataFile = PathUtil.convertPathCharsToUnix(dataFile);
                    _outputPath = PathUtil.convertPathCharsToUnix(_outputPath);

                    // Only one trailing slash is stripped, so out/ becomes out, but out// still
                    // becomes out/.
                    if (_page.endsWith("/")) {
                        _page = _page.substring(0, _page.length() - 1);
                    }

                    if (imageFile.endsWith("/")) {
                        imageFile = imageFile.substring(0, imageFile.length() - 1);
                    }

                    if (dataFile.endsWith("/")) {
                        dataFile = dataFile.substring(0, dataFile.length() - 1);
                    }

                    if (_outputPath.endsWith("/")) {
                        _outputPath = _outputPath.substring(0, _outputPath.length() - 1);
                    }
                } catch (Exception e) {
                    // An I/O failure from canonicalization or directory creation is wrapped and
                    // raised before any external process starts.
                    throw new BasicException(e).raise();
                }

                // The inner commands come from the factory methods and share this command's
                // configuration. Capture writes the image and data files that slice then reads, so
                // both receive the same normalized paths.
                CaptureCommand capture = createCapture();
                capture.setConfiguration(getConfiguration());
                SliceCommand slice = createSlice();
                slice.setConfiguration(getConfiguration());

                capture.setPage(_page);
                capture.setImageFile(imageFile);
                capture.setDataFile(dataFile);

                slice.setImageFile(imageFile);
                slice.setDataFile(dataFile);
                slice.setOutputPath(_outputPath);

                // Capture must finish before slice starts. The finally block deletes the
                // intermediate files even when either step throws, but only the ones the caller
                // did not name.
                try {
                    capture.execute();
                    slice.execute();
                } finally {
                    if (_clearImageFile) {
                        FileUtil.delete(imageFile);
                    }

                    if (_clearDataFile) {
                        FileUtil.delete(dataFile);
                    }
                }
            }

            // Logged after either branch finishes without an exception.
            _logger.info("Build complete");
        }
    }

    /**
     * Screenshots a page by running screenshot-runner.js, found in the command config path,
     * through PhantomJS.
     */
    public class CaptureCommand extends Command
    {
        private String _page;
        private String _imageFile;
        private String _dataFile;

        public void setPage(String path)
        {
            _page = path;
        }

        public void setImageFile(String path)
        {
            _imageFile = path;
        }

        public void setDataFile(String path)
        {
            _dataFile = path;
        }

        public void execute()
        {
            // Only the page is required. The image and data files are appended only when set, so
            // if the image is unset, the data file takes the image's argument position.
            if (StringUtil.isNullOrEmpty(_page)) {
                throw new ExState("the page property is required");
            }

            _logger.info("Capturing theme image");
            PhantomJsRunner runner = new PhantomJsRunner();
            File script = new File(getCommandConfigPath(), "screenshot-runner.js");

            List<String> cmd = new ArrayList<String>();
            String scriptPath = script.getAbsolutePath();
            _logger.debug("runngin script at {}", scriptPath);
            cmd.add(scriptPath);
            // Spaces in the page path become %20, so my theme/theme.html is passed as
            // my%20theme/theme.html; no other characters are changed.
            cmd.add(_page.replace(" ", "%20"));

            if (!StringUtil.isNullOrEmpty(_imageFile)) {
                cmd.add(_imageFile);
            }

            if (!StringUtil.isNullOrEmpty(_dataFile)) {
                cmd.add(_dataFile);
            }

            // Unlike PhantomCommand, no working directory is passed to the runner here.
            ExternalProcess proc = runner.run(cmd.toArray(new String[cmd.size()]));

            // An exit code above zero builds an error holding the code, a platform line separator
            // and the process output.
            if (proc.getExitCode() > 0) {
                throw new ExProcess(
                        "phantomjs process exited with code {0} : {1}{2}",
                        proc.getExitCode(),
                        System.getProperty("line.separator"),
                        proc.getOutput()
                );
            }
            _logger.info("Capture complete");
        }
    }

    /**
     * Cuts the captured image into files in the output folder, using the data file as the
     * manifest.
     */
    public class SliceCommand extends Command
    {
        private String _imageFile;
        private String _dataFile;
        private String _outputPath;

        public void setImageFile(String path)
        {
            _imageFile = path;
        }

        public void setDataFile(String path)
        {
            _dataFile = path;
        }

        public void setOutputPath(String path)
        {
            _outputPath = path;
        }

        public void execute()
        {
            // All three properties are required and are checked in this order, so the first one
            // missing is the one reported.
            if (StringUtil.isNullOrEmpty(_outputPath)) {
                throw new ExState("the output-path property is required").raise();
            }

            if (StringUtil.isNullOrEmpty(_imageFile)) {
                throw new ExState("the image-file property is required").raise();
            }

            if (StringUtil.isNullOrEmpty(_dataFile)) {
                throw new ExState("the data-file property is required").raise();
            }

            _logger.info("Slicing theme");
            Slicer slicer = new Slicer();
            // The chained calls load the manifest, set the output folder and load the image before
            // sliceWidgets runs on them.
            slicer.loadManifest(_dataFile)
                    .setOutputFolder(_outputPath)
                    .loadImage(_imageFile)
                    .sliceWidgets();

            _logger.info("Slice complete");
        }
    }

    public class GenerateCommand extends Command
    {
        private String _sdkPath;
        private String _cssPath;
        private String _path;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        public void setSdkPath(String path)
        {
            _sdkPath = path;
        }

        public void setCssPath(String path)
        {
            _cssPath = path;
        }

        /**
         * Fills the templates/theme directory under the command config path into the directory
         * given by setPath. The SDK and CSS locations are exposed to the template as paths made
         * relative to that same directory.
         */
        public void execute()
        {
            _logger.info("Generate base theme page");
            String basePath = getPath();
            File templatePath = new File(getCommandConfigPath(), "templates/theme");
            Generator gen = new Generator();
            gen.setSource(templatePath.getAbsolutePath());
            gen.setTarget(getPath());

            Map<String, Object> ctx = gen.getContext();
            // Each location is made relative to basePath and converted to forward slashes. A
            // trailing slash is then dropped, so sdk/ becomes sdk in the template context.
            String sdk = PathUtil.convertPathCharsToUnix(
                    PathUtil.getRelativePath(basePath, _sdkPath)
            );
            String css = PathUtil.convertPathCharsToUnix(
                    PathUtil.getRelativePath(basePath, _cssPath)
            );

            if (sdk.endsWith("/")) {
                sdk = sdk.substring(0, sdk.length() - 1);
            }
            if (css.endsWith("/")) {
                css = css.substring(0, css.length() - 1);
            }

            ctx.put("sdkPath", sdk);
            ctx.put("cssPath", css);
            ctx.put("basePath", basePath);

            gen.generate();
            _logger.info("Base theme page generation complete");
        }
    }

    /**
     * Each factory call returns a new instance bound to this object. BuildCommand obtains its
     * capture and slice steps through createCapture and createSlice, so overriding those changes
     * what a build runs.
     */
    public BuildCommand createBuild()
    {
        return new BuildCommand();
    }

    public CaptureCommand createCapture()
    {
        return new CaptureCommand();
    }

    public SliceCommand createSlice()
    {
        return new SliceCommand();
    }

    public GenerateCommand createGenerate()
    {
        return new GenerateCommand();
    }
}
