// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public interface IDocXMLProcessor {

    IDocDocumentList parse(IDocRepository repository, String xml) throws IDocParseException;

    String render(IDocDocumentList documents);

    String render(IDocDocument document);
}
