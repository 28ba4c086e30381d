/*
 * Applies the configured template to each dependency and appends each result followed by
 * StringUtil.NewLine. An empty collection yields an empty string.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One line per dependency: the template applied as an XTemplate to {class, path}.
 */
public class XTemplateFormatter extends DynamicDependencyFormatter {
  @Override
  protected void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder) {
    // Built once per call from the current template, so setTpl takes effect on the next call.
    XTemplateTransformer transformer = new XTemplateTransformer(getTpl());
    for (DynamicDependency dep : deps) {
      Map<String, Object> item = new HashMap<String, Object>();
      item.put("class", dep.className);
      item.put("path", dep.path);
      builder.append(transformer.transform(item)).append(StringUtil.NewLine);
    }
  }
}
