/*
 * Turns dynamic dependencies into a JSON array of external reference specs, one per dependency,
 * each naming the dependency's class and marked as used. The JSON is serialized with the readable
 * setting and substituted into the formatter's template.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalReferenceFormatter extends DynamicDependencyFormatter {

  @Override
  protected void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder) {
    final String tpl = getTpl();

    List<ClassPathScope.ExternalReferenceSpec> refs = new ArrayList<ClassPathScope.ExternalReferenceSpec>();

    for (DynamicDependency dep : deps ) {
      ClassPathScope.ExternalReferenceSpec spec = new ClassPathScope.ExternalReferenceSpec();
      spec.refName = dep.className;
      spec.uses = true;
      refs.add(spec);
    }
    final String jsonData = JsonUtil.toJson(refs, getReadable());
    builder.append(StringUtil.formatTemplate(tpl, jsonData));
  }

}
