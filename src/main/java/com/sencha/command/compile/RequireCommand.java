/*
 * The setters only store option values. execute then adds one external reference spec per comma
 * separated name to the compile context's current scope. All the specs share the source name and
 * the uses, file and allow-empty flags.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

/**
 * Adds external references to the current scope, as load-refs does from a file: the source
 * (a class name, or a file with -file) is made to require or use each named class or file.
 */
@Doc("Adds a requirement or uses reference from a class or file to other classes or files")
public class RequireCommand extends BaseCompileCommand
{
    public RequireCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
    }

    /**
     * Marked required, so the option must be given, and execute relies on _sourceName being set.
     */
    @Required
    @Doc("The class name (or file path with -file) that gets the references")
    public void setSourceName(String name)
    {
        _sourceName = name;
    }

    /**
     * Marked required, so the option must be given, and execute relies on _requires being set.
     */
    @Required
    @Doc("The class names or file paths (ending in .js) to reference (comma separated)")
    public void setRequires(String requires)
    {
        _requires = requires;
    }

    @Doc("Adds 'uses' references instead of requirements")
    public void setUses(boolean uses)
    {
        _uses = uses;
    }

    @Doc("The source name is a file path rather than a class name")
    public void setFile(boolean isFile)
    {
        _isFile = isFile;
    }

    @Doc("Allows references that match no files")
    public void setAllowEmpty(boolean allow)
    {
        _allowEmpty = allow;
    }

    @Override
    public void execute()
    {
        ClassPathScope scope = getCompileCommands().getContext().getCurrentScope();
        // Only a file source name is made canonical; a class name is used as given.
        String srcName = _isFile ? PathUtil.getCanonicalPath(_sourceName) : _sourceName;

        // For example, "a.js,b.js" with -file gives two specs, each with the same canonical source
        // path.
        for (String refName : StringUtil.split(_requires, ","))
        {
            // A fresh spec is built for each name, so no two references share one spec object.
            ClassPathScope.ExternalReferenceSpec spec = new ClassPathScope.ExternalReferenceSpec();
            spec.srcName = srcName;
            spec.refName = refName;
            spec.uses = _uses;
            spec.isFile = _isFile;
            spec.allowNoMatchingFiles = _allowEmpty;

            _logger.debug("adding reference {} => {}", srcName, refName);
            scope.addExternalReference(spec);
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _sourceName;

    private String _requires;

    private boolean _uses;

    private boolean _isFile;

    private boolean _allowEmpty;
}
