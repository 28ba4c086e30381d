/*
 * Serves pending service updates as a long poll: handleGet asks the service context for updates,
 * waiting up to the configured timeout, and wraps the result in an UpdateMessage that Gson writes
 * under a "messages" key.
 */
package com.sencha.tools.server.service.responder;

import com.google.gson.annotations.SerializedName;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.tools.server.service.updates.BaseServiceUpdate;
import com.sencha.util.Timeout;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public class UpdateResponder extends BaseServiceResponder {
    private static final Logger _logger = SenchaLogManager.getLogger();


    public UpdateResponder(ServiceContext ctx) {
        super(ctx);
    }

    /**
     * Wait limit in milliseconds; the default of 30000 is 30 seconds.
     */
    private int _timeout = 30000;

    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    public int getTimeout() {
        return _timeout;
    }


    public UpdateMessage handleGet() {

        ServiceContext context = getContext();
        Timeout timeout = Timeout.milliseconds(getTimeout());

        Collection<BaseServiceUpdate> updates = context.getPendingUpdates(timeout);

        // A null result becomes an empty list so the response carries an empty "messages" array,
        // since Gson leaves out null fields by default.
        if (updates == null) {
            updates = new ArrayList<BaseServiceUpdate>();
        }

        UpdateMessage message = new UpdateMessage(updates);

        return message;
    }



    public static class UpdateMessage {

        public UpdateMessage(Collection<BaseServiceUpdate> updates) {
            _updates = updates;
        }

        @SerializedName("messages")
        private Collection<BaseServiceUpdate> _updates;

        public Collection<BaseServiceUpdate> getUpdates() {
            return _updates;
        }
    }



}
