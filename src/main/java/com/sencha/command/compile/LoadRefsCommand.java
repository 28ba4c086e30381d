/*
 * Reads a JSON array of external reference specs from a file, fills in per-entry defaults and
 * appends the specs to the current scope's external references. execute deserializes the file
 * through a Gson type token, patches each entry and then invalidates the scope. A missing file is
 * logged and raised as ExBuild, and the scope is left untouched.
 */
package com.sencha.command.compile;

import com.google.gson.reflect.TypeToken;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;

@Private
@Doc("loads external references from a json file into the compiler")
public class LoadRefsCommand extends BaseCompileCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private String _fileName;
    private String _defaultSrcName;
    private boolean _defaultSrcIsFile;
    private boolean _allowUnmatchedRefs;

    public LoadRefsCommand(CompileCommands commands) {
        super(commands);
    }
    
    @Required
    @Doc("the json file containing the external reference definitions")
    public void setFileName(String fileName) {
        this._fileName = fileName;
    }
    
    public String getFileName() {
        return this._fileName;
    }
    
    @Doc("when unspecified by the reference entry, use this as the srcName value")
    public void setDefaultSrcName(String defaultSrcName) {
        this._defaultSrcName = defaultSrcName;
    }
    
    public String getDefaultSrcName() {
        return this._defaultSrcName;
    }
    
    @Doc("when the default srcName is used, this indicates whether the default srcName is a file path")
    public void setDefaultSrcIsFile(boolean defaultSrcIsFile) {
        this._defaultSrcIsFile = defaultSrcIsFile;
    }
    
    public boolean isDefaultSrcIsFile() {
        return this._defaultSrcIsFile;
    }

    @Doc("allows unmatched references")
    public void setAllowUnmatchedRefs(boolean enable) {
        this._allowUnmatchedRefs = enable;
    }
    
    public boolean getAllowUnmatchedRefs() {
        return _allowUnmatchedRefs;
    }
    
    @Override
    public void execute() {
        // The anonymous TypeToken subclass keeps the generic List element type available at
        // runtime, so the array can be deserialized into ExternalReferenceSpec objects.
        Type type = new TypeToken<List<ClassPathScope.ExternalReferenceSpec>>() {}.getType();
        
        String path = PathUtil.getCanonicalPath(getFileName());
        // Existence is checked on the canonical form of the given name, and that same path is read
        // and reported in errors.
        if(new File(path).exists()) {
            _logger.info("Loading external references from file {}", path);
            String jsonData = FileUtil.readFile(path);
            List<ClassPathScope.ExternalReferenceSpec> refs = JsonUtil.fromJson(jsonData, type);
            for(ClassPathScope.ExternalReferenceSpec ref : refs) {
                // Defaults apply only when an entry has no srcName, meaning null or empty. In that
                // case isFile is overwritten too, even if the entry had set it. Entries with their
                // own srcName keep both of their values.
                if(StringUtil.isNullOrEmpty(ref.srcName)) {
                    ref.srcName = this.getDefaultSrcName();
                    ref.isFile = this.isDefaultSrcIsFile();
                }
                // This is set on every entry, whatever the JSON held, so the command's flag always
                // decides it.
                ref.allowNoMatchingFiles = _allowUnmatchedRefs;
            }
            
            CompilerContext context = getCompileCommands().getContext();
            ClassPathScope current = context.getCurrentScope();
            current.getExternalReferences().addAll(refs);
            // The scope is marked invalid only after all patched entries have been added to its
            // list.
            current.invalidate();
        }  else {
            _logger.error("Specified file does not exist : {}", path);
            throw new ExBuild("Specified file does not exist : {0}", path).raise();
        }
    }
}
