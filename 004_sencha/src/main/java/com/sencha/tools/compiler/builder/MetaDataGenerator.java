/*
 * Base for generators that turn the source cache into data and write it through a MessageFormat
 * template: doConcat passes the pretty-printed JSON of getData as argument {0}, so the default
 * template writes only the JSON.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;

public abstract class MetaDataGenerator
        extends BaseRelativePathGenerator {

    private String _tpl = "{0}";

    public String getTpl() {
        return _tpl;
    }

    public void setTpl(String tpl) {
        this._tpl = tpl;
    }

    private String _seperator;

    /**
     * The separator is used as a regex. With none set the result is null; with no separator in the
     * template the whole template is returned for every index; an index past the end or an empty
     * piece gives null.
     */
    public String getSubTpl(int index) {
        if (StringUtil.isNullOrEmpty(getSeperator())) {
            return null;
        }

        String[] tpls = getTpl().split(getSeperator());

        if (tpls.length == 1) {
            return getTpl();

        }

        if (index >= tpls.length) {
            return null;
        }

        String tpl = tpls[index];

        if (StringUtil.isNullOrEmpty(tpl)) {
            return null;
        }

        return tpl;

    }

    public String getSeperator() {
        return _seperator;
    }

    public void setSeparator(String s) {
        this._seperator = s;
    }

    @Override
    public void doConcat(SourceFileCache cache, final Writer writer) {
        try {
            writer.append(MessageFormat.format(getTpl(), JsonUtil.toJson(getData(cache), true)));
        } catch (Exception e) {
            throw new ExBuild(e).raise();
        }
    }

    protected abstract Object getData(SourceFileCache cache);
}
