/*
 * Logs the errors and exceptions a JCo server reports, and VseIDocServer registers it for both
 * kinds. Each callback only logs the connection id and the throwable. SLF4J prints the stack trace
 * because the throwable is the last argument. Neither callback rethrows or changes the server.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VseThrowableListener implements JCoServerErrorListener, JCoServerExceptionListener {

    private static final Logger log = LoggerFactory.getLogger(VseThrowableListener.class);

    @Override
    public void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx, Error error) {
        log.error("Server Error Occurred for connection {}", connectionId, error);
    }

    @Override
    public void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx, Exception error) {
        log.error("Server Error Occurred for connection {}", connectionId, error);
    }

}
