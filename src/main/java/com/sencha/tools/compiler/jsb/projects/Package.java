package com.sencha.tools.compiler.jsb.projects;

/**
 * A package of a .jsb3 project: its files are concatenated into one target (by default
 * pkgs/&lt;id&gt;.js under the deploy directory). Builds refer to packages by id.
 */
public class Package extends Target
{
}
