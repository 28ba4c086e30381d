package com.sencha.tools.compiler.resolver;

/**
 * One class the resolver script saw being loaded, with the path it was loaded from.
 */
public class DynamicDependency
{
    public String className;

    public String path;
}
