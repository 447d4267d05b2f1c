// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public interface IDocRecordMetaData {

    int getNumFields();

    String getName(int index);

    int getType(int index);

    int getOffset(int index);

    int getLength(int index);
}
