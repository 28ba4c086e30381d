package com.sencha.tools.compiler.jsb.projects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;

/**
 * Builds a legacy .jsb3 project: reads the project JSON, then writes its packages, builds and
 * resources to the deploy directory, or only lists its source or spec files.
 */
public class JsbBuilder
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Private and static members of the project classes are their own state, not JSON.
     */
    private static final Gson _gson = new GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
        .create();

    /**
     * @param projectFile the .jsb3 file; its folder is the base of the file paths it lists
     * @param deployDir the output folder; empty means the "deployDir" of the project file
     * @param nocompress true to skip compression of every target
     * @param sourceFiles true to only log the script tags of the source files
     * @param specFiles true to only log the script tags of the spec files
     */
    public void processBuild(String projectFile, String deployDir, boolean nocompress,
        boolean sourceFiles, boolean specFiles)
    {
        File jsbFile = PathUtil.getCanonicalFile(projectFile);

        _logger.info("Loading the {} project...", jsbFile.getName());

        Project project = loadProject(jsbFile);
        project.jsbDir = jsbFile.getParent();
        if (!StringUtil.isNullOrEmpty(deployDir))
        {
            project.deployDir = deployDir;
        }
        else if (!StringUtil.isNullOrEmpty(project.deployDir)
            && !PathUtil.isAbsolute(project.deployDir))
        {
            project.deployDir = new File(project.jsbDir, project.deployDir).getPath();
        }

        project.parseTargets();
        project.setNoCompress(nocompress);

        if (sourceFiles)
        {
            project.getSourceFiles();
        }
        else if (specFiles)
        {
            project.getSpecFiles();
        }
        else
        {
            _logger.info("Building to {}", PathUtil.getCanonicalPath(
                StringUtil.isNullOrEmpty(project.deployDir) ? "." : project.deployDir));
            Target.autoSave = true;
            project.build();
        }
    }

    private Project loadProject(File jsbFile)
    {
        try
        {
            return _gson.fromJson(FileUtil.readUnicodeFile(jsbFile), Project.class);
        }
        catch (Exception ex)
        {
            throw new ExBuild(ex, "Failed to read project file {0} : {1}", jsbFile, ex.getMessage()).raise();
        }
    }
}
