package com.sencha.tools.compiler.resolver;

import com.sencha.tools.generator.XTemplateTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the template as an XTemplate to {dependencies: [{className, path}, ...]}.
 */
public class XTemplateFormatter extends DynamicDependencyFormatter
{
    @Override
    protected void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder)
    {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (DynamicDependency dep : deps)
        {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("className", dep.className);
            item.put("path", dep.path);
            list.add(item);
        }

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("dependencies", list);
        builder.append(new XTemplateTransformer(getTpl()).transform(context));
    }
}
