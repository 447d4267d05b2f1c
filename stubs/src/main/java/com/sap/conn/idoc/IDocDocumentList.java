// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public interface IDocDocumentList {

    String getIDocType();

    int getNumDocuments();

    int size();

    IDocDocument get(int index);

    IDocDocument first();

    void add(IDocDocument document);

    IDocDocumentIterator iterator();
}
