// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServerFactory;

import java.util.Properties;

/**
 * IDoc repositories need a reachable SAP system, which this stand-in cannot reach: getting one
 * throws, and so nothing can be created, parsed or sent.
 */
public final class JCoIDoc {

    private static final String NO_LIBRARY = "The SAP IDoc library is not present: no SAP system can be reached";

    private JCoIDoc() {
    }

    public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
        throw new JCoException(NO_LIBRARY);
    }

    public static void send(IDocDocument document, char version, JCoDestination destination, String tid) throws JCoException {
        throw new JCoException(NO_LIBRARY);
    }

    public static void send(IDocDocumentList documents, char version, JCoDestination destination, String tid) throws JCoException {
        throw new JCoException(NO_LIBRARY);
    }

    public static JCoIDocServer getServer(String name) throws JCoException {
        Properties props = Environment.getServerProperties(name);
        if (props == null) {
            throw new JCoException("Server " + name + " is not configured");
        }
        return new IDocServer(name, props);
    }

    public static IDocFactory getIDocFactory() {
        return FACTORY;
    }

    private static final class IDocServer extends JCoServerFactory.Server implements JCoIDocServer {
        IDocServer(String name, Properties props) {
            super(name, props);
        }

        public void setIDocHandlerFactory(JCoIDocHandlerFactory factory) {
        }
    }

    private static final IDocXMLProcessor PROCESSOR = new IDocXMLProcessor() {
        public IDocDocumentList parse(IDocRepository repository, String xml) throws IDocParseException {
            throw new IDocParseException(NO_LIBRARY);
        }

        public String render(IDocDocumentList documents) {
            throw new UnsupportedOperationException(NO_LIBRARY);
        }

        public String render(IDocDocument document) {
            throw new UnsupportedOperationException(NO_LIBRARY);
        }
    };

    private static final IDocFactory FACTORY = new IDocFactory() {
        public IDocDocument createIDocDocument(IDocRepository repository, String type) throws IDocMetaDataUnavailableException {
            throw new IDocMetaDataUnavailableException(NO_LIBRARY);
        }

        public IDocDocument createIDocDocument(IDocRepository repository, String type, String extension) throws IDocMetaDataUnavailableException {
            throw new IDocMetaDataUnavailableException(NO_LIBRARY);
        }

        public IDocXMLProcessor getIDocXMLProcessor() {
            return PROCESSOR;
        }
    };
}
