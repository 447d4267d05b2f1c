/*
 * Text node contract adding getSpan, implemented by XMLDiffText and XMLDiffCDATASection.
 */
package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.util.Span;

import org.w3c.dom.Text;

public interface IXMLDiffText extends Text {

    //
    // Methods
    //

    public Span getSpan();

}
