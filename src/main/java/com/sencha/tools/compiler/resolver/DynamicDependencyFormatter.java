/*
 * Base for the resolver's output formatters. The public formatDependencies creates a builder, has
 * the subclass append to it, and returns the text. Subclasses read the template and the readable
 * flag through the getters.
 */
package com.sencha.tools.compiler.resolver;

import java.util.Collection;

/**
 * Renders resolved dependencies as text; the template receives the formatted data as {0}.
 */
public abstract class DynamicDependencyFormatter {
  public void setReadable(boolean readable) {
    _readable = readable;
  }

  public boolean getReadable() {
    return _readable;
  }

  public void setTpl(String tpl) {
    _tpl = tpl;
  }

  public String getTpl() {
    return _tpl;
  }

  public String formatDependencies(Collection<DynamicDependency> deps) {
    StringBuilder builder = new StringBuilder();
    formatDependencies(deps, builder);
    return builder.toString();
  }

  protected abstract void formatDependencies(Collection<DynamicDependency> deps, StringBuilder builder);

  /**
   * Readable defaults to true. The template defaults to "{0}", so the formatted data is output
   * unchanged.
   */
  private boolean _readable = true;

  private String _tpl = "{0}";
}
