package com.sencha.tools.compiler.resolver;

import com.sencha.util.StringUtil;

import java.util.Collection;

/**
 * One template line per dependency, given the dependency's path (for example
 * {@code <script src="{0}"></script>}).
 */
public class FileNameFormatter extends DynamicDependencyFormatter {
  @Override
  protected void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder) {
    String tpl = getTpl();
    for (DynamicDependency dep : deps) {
      builder.append(StringUtil.formatTemplate(tpl, dep.path)).append(StringUtil.NewLine);
    }
  }
}
