/*
 * Axis request handler that inserts a GenericHeader into the outgoing SOAP message. On invoke it
 * declares the header's namespaces on the envelope and resolves state inside the XML fragment. It
 * then wraps and parses the fragment and appends each top-level element to the SOAP header. Any
 * failure is logged and rethrown as an AxisFault.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.LisaSOAPHeaderElement;
import org.apache.axis.utils.Messages;
import org.w3c.dom.Element;

class GenericHeaderHandler extends BasicHandler 
{
    private TestExec ts;
    private GenericHeader gh;

    /**
     * Keeps references only, so each invoke reads the header's current ns and xml.
     */
    GenericHeaderHandler(TestExec ts, GenericHeader gh)
    {
        this.ts = ts;
        this.gh = gh;
    }

    public void invoke(MessageContext msgContext)
        throws AxisFault
    {
        GenericHeader.log.debug("Enter: GenericHeader::invoke");

        try {
            Message msg            = msgContext.getCurrentMessage();
            SOAPEnvelope se        = msg.getSOAPEnvelope();
            SOAPHeader hdr         = se.getHeader();

            // we are going to add two things; the declared
            // namespaces and the declared XML

            // namespaces
            ParameterList nsl = gh.getNs();
            for (int i=0; i<nsl.size();i++) {
                Parameter p = nsl.get(i);
                // Declaring the prefixes on the envelope means the prefixes used by the added
                // header elements are also declared in the outgoing message.
                se.addNamespaceDeclaration(p.getKey(), p.getValue());
            }

            // xml into the header
            String xml = StrUtil.safeString(ts.parseInState(gh.getXML()));

            // The same namespace list is used for the wrapper, so prefixed elements in the
            // fragment can be parsed.
            Element ge = GenericHeader.makeElementOwner(nsl, xml);
            List l = XMLUtils.getChildNodeList(ge, true);
            
            Iterator i = l.iterator();
            while (i.hasNext()) {
                Element e = (Element)i.next();
                // Each top-level element of the fragment becomes its own header entry, added in
                // fragment order.
                LisaSOAPHeaderElement hdrel = new LisaSOAPHeaderElement(e);
                hdrel.setAlreadySerialized(true);
                hdr.addChildElement(hdrel);
            }
        } catch (Exception e) {
            GenericHeader.log.error(Messages.getMessage("exception00"), e);
            // Wrapping keeps the method's AxisFault contract for parse and SOAP errors alike.
            throw AxisFault.makeFault(e);
        }
        
        GenericHeader.log.debug("Exit: GenericHeader::invoke");
    }
}
