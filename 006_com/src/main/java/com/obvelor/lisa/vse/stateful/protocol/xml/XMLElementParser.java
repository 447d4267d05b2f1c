/*
 * Strategy that supplies the name part and the text value XMLParserUtils uses for each element.
 */
package com.obvelor.lisa.vse.stateful.protocol.xml;

import org.w3c.dom.Element;

public interface XMLElementParser {
    
    public String getElementName(Element element);
    
    public String getValue(Element element);
    
}
