/*
 * Base for the service responders: it holds the ServiceContext given at construction so that
 * subclasses and their inner responders share it.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.http.BasicResponder;

public abstract class BaseServiceResponder extends BasicResponder {

    private ServiceContext _context;

    public BaseServiceResponder(ServiceContext ctx) {
        _context = ctx;
    }

    public ServiceContext getContext() {
        return _context;
    }

}
