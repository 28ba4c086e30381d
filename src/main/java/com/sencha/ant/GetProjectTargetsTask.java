/*
 * Builds a text report of the project description and every target that has a description. It
 * stores the report in the property named by the property attribute. setNewProperty leaves the
 * property unchanged if it already exists.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.util.Hashtable;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.slf4j.Logger;

/**
 * Stores the project description and the described targets of a project in a property.
 */
public class GetProjectTargetsTask extends BaseAntTask {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _propertyName;

    public void setProperty(String propertyName) {
        _propertyName = propertyName;
    }

    @Override
    protected void doExecute() {
        Project proj = getProject();

        StringBuilder builder = new StringBuilder();

        builder.append(StringUtil.NewLine);
        builder.append("Project Description :").append(StringUtil.NewLine);
        builder.append(proj.getDescription()).append(StringUtil.NewLine).append(StringUtil.NewLine);
        builder.append("Available Targets : ").append(StringUtil.NewLine);

        Hashtable targets = proj.getTargets();
        // Targets follow the Hashtable's iteration order, not the order in which they are declared
        // in the build file.
        for (Object key : targets.keySet()) {
            Target target = (Target)targets.get(key);
            String name = key.toString();
            String description = ObjectUtil.toString(target.getDescription());

            // skip targets without a description
            if (StringUtil.isNullOrEmpty(description)) {
                continue;
            }

            builder.append(StringUtil.formatString("%40s : %s", name, description));
            builder.append(StringUtil.NewLine);
        }

        proj.setNewProperty(_propertyName, builder.toString());
    }
}
