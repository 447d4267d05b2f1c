package com.obvelor.util.netbeans;

/**
 * The kinds of text a {@link NetBeansEditorPanel} edits, each with the MIME type whose NetBeans
 * editor kit it uses.
 */
public enum EditorType {

    PLAIN("text/plain"),
    XML("text/xml"),
    HTML("text/html"),
    JSON("text/x-json"),
    BEANSHELL("text/x-java"),
    JAVASCRIPT("text/javascript"),
    SQL("text/x-sql");

    private final String mimeType;

    EditorType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
