/*
 * Answers GET by writing an "ok" message to the client, then shutting down the service context and
 * ending the JVM.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.http.Responder;

import java.nio.channels.ClosedByInterruptException;

public class ShutdownResponder extends BaseServiceResponder {

    public ShutdownResponder(ServiceContext ctx) {
        super(ctx);
    }

    private class Response {
        String message;

        public Response(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public void handleGet(Context context) {
        try {
            context.setContent(new Response("ok"));
            // The response is written before shutdown so that the client gets "ok" before the
            // service stops.
            context.writeResponse();
            getContext().shutdown();
        } catch (Exception ex) {
            // Interruption exceptions are swallowed and any other exception is raised as a
            // BasicException. The System.exit(0) in finally runs in every case.
            if (!(ex instanceof InterruptedException) && !(ex instanceof ExInterrupted) && !(ex instanceof ClosedByInterruptException)) {
                new BasicException(ex).raise();
            }
        } finally {
            System.exit(0);
        }
    }
}
