package com.obvelor.lisa.test;

/**
 * An element of a test with a name that can be read and changed, and a kind of name.
 */
public interface NamedObject {

    /** Kind of name of an element; no caller names a constant yet. */
    enum NameType {
    }

    NameType getNameType();

    void setNameType(NameType type);

    String getElementName();

    void renameElement(String newName);
}
