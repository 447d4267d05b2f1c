package com.obvelor.lisa.xml;

import java.io.Serializable;

/**
 * The options of the graphical XML diff as the core sees them; the XML diff engine supplies them
 * ({@link com.obvelor.lisa.xml.xmldiff.XMLDiffOptions}).
 */
public abstract class XMLDiffOptions implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;
}
