package com.sencha.tools.generator;

import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;

/**
 * Supplies, under the program's base folder, what the generator and the local repository read
 * there, for as long as the build does not carry it: js/all.js and templates/repo. Files the
 * build carries are used as they are.
 * <p>
 * The js/all.js written here is a stand-in for the template engine of the generate jobs: it only
 * replaces {name} placeholders, which is all that the file names used by these tests need.
 */
public final class CmdBaseFixture {

    public static File ensure() {
        File base = Locator.getBaseFile();

        File allJs = new File(base, "js/all.js");
        if (!allJs.exists()) {
            FileUtil.writeFile(allJs, ALL_JS);
        }

        File repoTemplate = new File(base, "templates/repo");
        if (!repoTemplate.exists()) {
            FileUtil.writeFile(new File(repoTemplate, "{senchadir}/repo/sencha.cfg.vm.merge"), REPO_CFG);
        }
        return base;
    }

    private static final String ALL_JS = String.join("\n",
            "var Ext = {",
            "    apply: function (o, c) { for (var k in c) { o[k] = c[k]; } return o; },",
            "    XTemplate: function (text) { this.text = String(text); }",
            "};",
            "Ext.XTemplate.prototype.apply = function (values) {",
            "    return this.text.replace(/\\{([\\w.]+)\\}/g, function (m, name) {",
            "        var v = values[name];",
            "        return v == null ? '' : String(v);",
            "    });",
            "};",
            "function toJS(o) {",
            "    if (o instanceof java.util.Map) {",
            "        var r = {};",
            "        for (var it = o.entrySet().iterator(); it.hasNext(); ) {",
            "            var e = it.next();",
            "            r[String(e.getKey())] = toJS(e.getValue());",
            "        }",
            "        return r;",
            "    }",
            "    return (o instanceof java.lang.String) ? String(o) : o;",
            "}",
            "");

    private static final String REPO_CFG = String.join("\n",
            "# The local package repository",
            "repo.local.username=${username}",
            "# Folders of known certificates (comma-separated; the first one must exist)",
            "repo.local.cert.store=${repo.dir}/pkgs",
            "# Creators whose packages may be signed by this repository when they are added",
            "repo.local.autosign.match=",
            "# Signers whose signature over a package certificate makes it trusted",
            "repo.local.autosign.trust=",
            "");

    private CmdBaseFixture() {
    }
}
