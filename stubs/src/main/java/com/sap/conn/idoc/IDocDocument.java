// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

import java.math.BigDecimal;

public interface IDocDocument {

    IDocSegment getRootSegment();

    int getNumSegments();

    void checkSyntax(int options) throws IDocMetaDataUnavailableException, IDocSyntaxException;

    void setIDocNumber(String number) throws IDocSyntaxException;

    String getSenderPartnerNumber();

    String getSenderPartnerType();

    String getRecipientPartnerNumber();

    String getRecipientPartnerType();

    void setValue(String field, String value);

    void setValue(String field, BigDecimal value);

    void setValue(String field, byte[] value);

    void setValue(String field, double value);

    void setValue(String field, int value);
}
