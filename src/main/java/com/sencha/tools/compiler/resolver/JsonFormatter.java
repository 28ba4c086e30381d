package com.sencha.tools.compiler.resolver;

import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.util.Collection;

/**
 * The whole dependency list as one JSON array, placed into the template.
 */
public class JsonFormatter extends DynamicDependencyFormatter {
  @Override
  protected void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder) {
    String jsonData = JsonUtil.toJson(deps, getReadable());
    builder.append(StringUtil.formatTemplate(getTpl(), jsonData));
  }
}
