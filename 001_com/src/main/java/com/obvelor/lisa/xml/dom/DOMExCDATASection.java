package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * A DOM CDATASection with the addition of location data.
 */
public class DOMExCDATASection extends CDATASectionImpl implements INodePosition {
    /**
     * Set in DOMExParser.endCDATA, and it ends before the closing "]]>" marker.
     */
    private Span cdataSpan;

    /**
     * Constructor
     *
     * @param ownerDoc the owner Document for this node
     * @param data     the content
     */
    public DOMExCDATASection(CoreDocumentImpl ownerDoc, String data) {
        super(ownerDoc, data);
    }

    /**
     * Return the <i>content</i> Span of this CDATASection.
     *
     * @return the Span
     */
    public Span getSpan() {
        return cdataSpan;
    }

    /**
     * Set the <i>content</i> Span of this CDATASection.
     *
     * @param cdataSpan the Span to set.
     */
    public void setSpan(Span cdataSpan) {
        this.cdataSpan = cdataSpan;
    }

    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing exact classes keeps equality symmetric with subclasses and plain CDATA nodes.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DOMExCDATASection other = (DOMExCDATASection) o;


        // Only the text content counts, so two sections with equal data at different spans are
        // equal.
        return getData().equals(other.getData());
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Matches equals by hashing the data alone, which keeps the equals and hashCode contract.
        return getData().hashCode();
    }
}
