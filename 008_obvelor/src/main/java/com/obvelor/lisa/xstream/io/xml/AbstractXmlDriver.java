/*
 * Base for XML stream drivers that holds one XmlFriendlyReplacer for subclasses to read through
 * xmlFriendlyReplacer(). A new default replacer is used unless the constructor is given one.
 */
package com.obvelor.lisa.xstream.io.xml;

import com.obvelor.lisa.xstream.io.HierarchicalStreamDriver;

/**
 * An abstract HierarchicalWriterDriver to create an xml stream.
 *
 */
public abstract class AbstractXmlDriver implements HierarchicalStreamDriver {
    private XmlFriendlyReplacer replacer;
    
    public AbstractXmlDriver() {
        this(new XmlFriendlyReplacer());
    }
    
    public AbstractXmlDriver(XmlFriendlyReplacer replacer) {
        this.replacer = replacer;
    }
    
    protected XmlFriendlyReplacer xmlFriendlyReplacer() {
        return replacer;
    }
}
