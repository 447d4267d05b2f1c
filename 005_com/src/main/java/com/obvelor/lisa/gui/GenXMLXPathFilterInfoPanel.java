/*
 * Base panel for XML filter editors: a property key, an optional assertion with its node and
 * expected truth, plus an XPath.
 */
package com.obvelor.lisa.gui;

import javax.swing.JPanel;

abstract public class GenXMLXPathFilterInfoPanel extends JPanel 
{
abstract public String getPropKey();
abstract public boolean isAssertDefined();
abstract public String getAssert();
abstract public boolean isAssertTrue();
abstract public String getAssertNode();

abstract public String getXPath();
}
