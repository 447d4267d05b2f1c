/*
 * Holds one parsed property: its name and value text, a span for each, and separate integer start
 * and end offsets for the name. The setters store values as given, and nothing ties the integer
 * offsets to the name span. toString prints the name, value and both spans but leaves out the
 * integer offsets.
 */
package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.util.Span;

public class PropertyPosition {
    private String propertyName;
    /**
     * This span has a setter but no getter, so it is read only by toString.
     */
    private Span propertyNameSpan;
    private int propertyNameStartOffset;
    private int propertyNameEndOffset;
    private String propertyValue;
    private Span propertyValueSpan;

    public String getPropertyName() {
	return propertyName;
    }

    public void setPropertyName(String propertyName) {
	this.propertyName = propertyName;
    }

    public void setPropertyNameSpan(Span propertyNameSpan) {
	this.propertyNameSpan = propertyNameSpan;
    }

    public int getPropertyNameEndOffset() {
	return propertyNameEndOffset;
    }

    public void setPropertyNameEndOffset(int propertyNameEndOffset) {
	this.propertyNameEndOffset = propertyNameEndOffset;
    }

    public int getPropertyNameStartOffset() {
	return propertyNameStartOffset;
    }

    public void setPropertyNameStartOffset(int propertyNameStartOffset) {
	this.propertyNameStartOffset = propertyNameStartOffset;
    }

    public String getPropertyValue() {
	return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
	this.propertyValue = propertyValue;
    }

    public Span getPropertyValueSpan() {
	return propertyValueSpan;
    }

    public void setPropertyValueSpan(Span propertyValueSpan) {
	this.propertyValueSpan = propertyValueSpan;
    }

    public String toString() {
	return "PropertyPosition{" + "propertyName='" + propertyName + "', propertyNameSpan=" + propertyNameSpan + ", propertyValue='" + propertyValue + "', propertyValueSpan="
		+ propertyValueSpan + "}";
    }
}
