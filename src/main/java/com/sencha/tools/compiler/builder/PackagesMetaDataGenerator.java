/*
 * Lists the packages required by the current app or package, keyed by name with their version
 * strings. In text mode it writes one formatted line per package; otherwise it defers to the base
 * metadata generator, and getData exposes the same map.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class PackagesMetaDataGenerator extends MetaDataGenerator implements CompileCommands.TextFormatting {
    @Override
    public boolean isText() {
        return _isText;
    }

    @Override
    public void setText(boolean text) {
        _isText = text;
    }

    @Override
    public void doConcat(CompilerContext context, Writer writer) {
        // The template goes through MessageFormat, so {0} is the package name and {1} is its
        // version; a package "foo" at 1.2 becomes Ext.setVersion("foo", "1.2"); with the default
        // template.
        if (isText()) {
            // output one version per line
            Map<String,String> packages = getPackages(context);
            String tpl = getTpl();

            try {
                for (Map.Entry<String, String> pkg : packages.entrySet()) {
                    String s = MessageFormat.format(tpl, pkg.getKey(), pkg.getValue());
                    writer.append(s).append(StringUtil.NewLine);
                }
            } catch (Exception ex) {
                throw new ExBuild(ex).raise();
            }
        } else {
            super.doConcat(context, writer);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Construction and Data">
    public PackagesMetaDataGenerator() {
        setTpl("Ext.setVersion(\"{0}\", \"{1}\");");
    }

    @Override
    protected Object getData(CompilerContext context) {
        return getPackages(context);
    }

    /**
     * A TreeMap keeps the output sorted by package name, and a repeated name keeps only the last
     * version seen.
     */
    private Map<String, String> getPackages(CompilerContext context) {

        Map<String,String> packages = new TreeMap<String, String>();

        Collection<PackageEnvironment> requires =
          context.getBuildEnvironment().mustGetAppOrPackageEnvironment().getRequiredPackageEnvironments();

        for (PackageEnvironment pkg : requires) {
            packages.put(pkg.getModelName(), pkg.getVersion().toString());
        }
        return packages;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fields">
    private boolean _isText = false;
    //</editor-fold>
}
