/*
 * Carries a schema as string data with an optional system ID, the only two values it stores. The
 * resolver sets the string and, for a match by system ID, the ID as well. Every other getter
 * returns null or false, and every other setter throws a RuntimeException with a localized
 * message, so the input cannot be given a stream, encoding, base URI or public ID.
 */
package com.obvelor.lisa.xml.validation;

import com.obvelor.lisa.xml.ModuleXML;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * Implementation of LSInput specific to handling XML schemas.
 */
class XmlSchemaLSInput implements LSInput {
    private String systemId;
    private String stringData;

    @Override
    public Reader getCharacterStream() {
        // With no character or byte stream, a reader of this input has to take its content from
        // getStringData.
        return null;
    }

    @Override
    public void setCharacterStream(Reader characterStream) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }

    @Override
    public InputStream getByteStream() {
        return null;
    }

    @Override
    public void setByteStream(InputStream byteStream) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }

    @Override
    public String getStringData() {
        return stringData;
    }

    @Override
    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public void setPublicId(String publicId) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }

    @Override
    public String getBaseURI() {
        return null;
    }

    @Override
    public void setBaseURI(String baseURI) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }

    @Override
    public String getEncoding() {
        return null;
    }

    @Override
    public void setEncoding(String encoding) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }

    @Override
    public boolean getCertifiedText() {
        // false reports that the text is not certified as fully normalized, the LSInput meaning of
        // this flag.
        return false;
    }

    @Override
    public void setCertifiedText(boolean certifiedText) {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.validation.XmlSchemaLSInput.str.0"));
    }
}
