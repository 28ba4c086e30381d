/*
 * Answers GET on its file and directory sub-responders by asking DesktopUtil for a selection and
 * returning the chosen item's canonical path as plain text.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.DesktopUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.http.Responder;
import com.sencha.util.http.TextOutputFormatter;

import java.io.File;

public class SelectResponder extends BaseServiceResponder {

    public SelectResponder(ServiceContext ctx) {
        super(ctx);
    }

    public BaseServiceResponder createFile() {
        return new BaseServiceResponder(getContext()) {
            public String handleGet(Responder.Context ctx) {
                // The text formatter is set before the selection call, so the plain-text format
                // covers both the null result and the path result.
                ctx.setOutputFormatter(new TextOutputFormatter());
                File file = DesktopUtil.selectFile();
                // When DesktopUtil returns null, this handler returns null as well.
                if (file == null) {
                    return null;
                }
                return PathUtil.getCanonicalPath(file);
            }
        };
    }

    public BaseServiceResponder createDirectory() {
        return new BaseServiceResponder(getContext()) {
            public String handleGet(Responder.Context ctx) {
                ctx.setOutputFormatter(new TextOutputFormatter());
                File file = DesktopUtil.selectDirectory();
                if (file == null) {
                    return null;
                }
                return PathUtil.getCanonicalPath(file);
            }
        };
    }
}
