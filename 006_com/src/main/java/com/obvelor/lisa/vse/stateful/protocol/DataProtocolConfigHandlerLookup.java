/*
 * Maps a data protocol configuration to the handler for its protocol class by matching the
 * configuration's class name against fixed, fully qualified names.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.json.JSONDataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.ws.SOAPDataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLDataProtocolConfigHandler;

public class DataProtocolConfigHandlerLookup {
    public static DataProtocolConfigHandler lookupDataProtocolHandler(DataProtocolConfig dpc) {
        // A null configuration or a null class name gives null rather than an exception.
        if (dpc == null || dpc.getClassName() == null) return null;
        
        // Names must match exactly, case included, so a renamed or subclassed protocol class falls
        // through to null. Each match returns a new handler instance.
        if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol")) {
            return new RestDataProtocolConfigHandler();
        } else if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.json.JSONDataProtocolHandler")) {
            return new JSONDataProtocolConfigHandler();
        } else if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler")) {
            return new SOAPDataProtocolConfigHandler();
        } else if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.xml.XMLDataProtocol")) {
            return new XMLDataProtocolConfigHandler();
        } else if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol")) {
            return new CopybookDataProtocolConfigHandler();            		
        } else if (dpc.getClassName().equals("com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol")) {
            return new CopybookDataProtocolConfigHandler();            		
        } else {
            return null;
        }
    }
}
