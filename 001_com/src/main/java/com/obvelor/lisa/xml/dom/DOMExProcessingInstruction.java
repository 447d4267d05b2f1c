package com.obvelor.lisa.xml.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;

/**
 * A DOM ProcessingInstruction with a readable toString().
 */
public class DOMExProcessingInstruction extends ProcessingInstructionImpl {
    /**
     * Constructor
     *
     * @param ownerDoc the owner Document
     * @param target   the PI target
     * @param data     the PI data
     */
    public DOMExProcessingInstruction(CoreDocumentImpl ownerDoc, String target, String data) {
        super(ownerDoc, target, data);
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        // Only the data is printed and the target is left out, as in
        // ProcessingInstruction{data='x'}.
        final StringBuilder sb = new StringBuilder();
        sb.append("ProcessingInstruction");
        sb.append("{data='").append(getData()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
