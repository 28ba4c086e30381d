/*
 * Configures and runs the "generate-package" target, which creates a starter package. The package
 * name comes from the setter or from execute's argument. The packages folder comes from the
 * workspace.packages.dir config key and is made canonical when it is set. validateCurrentConfig
 * then rebuilds the output path as that folder plus the package name, which replaces the "." set
 * in the constructor before the base validation runs. getParameters adds the package type in lower
 * case, which is CODE unless setType changed it.
 */
package com.sencha.command.generator;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Generates a starter package")
public class GeneratePackageCommand extends BasePluginCommands.BaseNamePathCommand
{
    
    /**
     * The path starts as "." and is replaced in validateCurrentConfig once the packages folder is
     * known.
     */
    public GeneratePackageCommand()
    {
        setPath(".");
    }
    
    @Override
    @Required
    @Doc("The name of the package to generate")
    public void setName(String name)
    {
        super.setName(name);
    }
    
    public Model.Package.Type getType() {
        return _type;
    }

    @Doc("The type of the package to generate (i.e., \"code\" or \"theme\")")
    public void setType(Model.Package.Type type)
    {
        _type = type;
    }
    
    @ConfigKey("workspace.packages.dir")
    public void setPackagesDir(File pkgsDir)
    {
        _logger.debug("Generating to packages folder {}", pkgsDir);
        // Stored in canonical form so the output path built from it in validateCurrentConfig is
        // absolute.
        _pkgsDir = PathUtil.getCanonicalFile(pkgsDir);
    }
    
    public void execute(@Configures("name") String name)
    {
        // A null or empty argument keeps any name already set through setName.
        if(!StringUtil.isNullOrEmpty(name))
        {
            setName(name);
        }
        
        doExecute("generate-package");
    }

    @Override
    public void validateCurrentConfig()
    {
        // Without workspace.packages.dir there is no folder to build the package path from, so the
        // command stops here.
        if (_pkgsDir == null)
        {
            _logger.error("Unable to locate 'workspace.packages.dir' property from sencha.cfg");
            _logger.error("This command must be executed in a valid app or workspace directory");
            throw new ExState("Non-workspace directory").raise();
        }
        
        // Runs before super.validateCurrentConfig so the base check sees the final path, e.g.
        // packages folder /ws/packages and name foo give /ws/packages/foo.
        setPath(new File(_pkgsDir, getName()).getAbsolutePath());
        
        super.validateCurrentConfig();
    }
    
    protected Map<String, Object> getParameters()
    {
        Map<String, Object> params = super.getParameters();
        // For example, CODE becomes "code" under args.type.
        String type = _type.toString().toLowerCase();
        
        params.put("args.type", type);
        
        return params;
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();

    private File _pkgsDir;
    
    private Model.Package.Type _type = Model.Package.Type.CODE;

}
