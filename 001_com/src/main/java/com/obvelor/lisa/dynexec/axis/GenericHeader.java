/*
 * Stores a SOAP header as a list of namespace prefix/URI pairs plus an XML fragment, and saves
 * both as XML. When the fragment is not empty, it supplies a GenericHeaderHandler for the Axis
 * call. That handler later calls makeElementOwner, which wraps the fragment in a root element
 * declaring those namespaces so that its prefixed elements can be parsed.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenericHeader implements 
           Serializable, CloneImplemented, 
           PropertyUser, AxisCallHandlerConfigurator
{
    protected static Log log = LogFactory.getLog(GenericHeader.class.getName());

    /**
     * Element names used when saving; writeXML and the Element constructor must agree on them.
     */
    private static final String GENERIC_TAG   = "GenericHeader";
    private static final String NS_TAG        = "ns";
    private static final String XML_TAG       = "xml";

    private ParameterList ns;
    private String xml;

    static final private long serialVersionUID = 3137990313132109939L;

    public GenericHeader()
    {
        xml = "";
        ns  = new ParameterList();
    }

    /**
     * A missing GenericHeader element gives an empty fragment and an empty list; a missing ns
     * child gives an empty list, so ns is non-null on every path.
     */
    public GenericHeader(Element parent)
    {
        Element ghel = XMLUtils.findChildElement(parent, GENERIC_TAG);
        if (ghel == null) { 
            this.xml = ""; 
            ns       = new ParameterList();
            return;
        }

        Element nse = XMLUtils.findChildElement(ghel, NS_TAG);
        if (nse == null) {
            setNs(new ParameterList());
        } else {
            setNs(new ParameterList(nse));
        }
        String xml = XMLUtils.findChildGetItsText(ghel, XML_TAG);
        setXML(xml);
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        GenericHeader gh = (GenericHeader)super.clone();
        // Gives the copy a cloned ParameterList instead of the shared reference; the fragment
        // string needs no copy because strings are immutable.
        gh.setNs((ParameterList)this.ns.clone());
        gh.setXML(this.xml);
        return gh;
    }

    public ParameterList getNs()
    {
        return ns;
    }

    public void setNs(ParameterList ns)
    {
        this.ns = ns;
    }

    public String getXML()
    {
        return xml;
    }

    public void setXML(String xml)
    {
        this.xml = xml;
    }

    public Handler[] processHandlerConfig(TestExec ts, Call c, CallPreparedCallback cb)
    {
        // No handler is returned for an empty fragment, so the SOAP header is left unchanged.
        if (StrUtil.isEmpty(xml))
            return null;

        // The handler keeps this object and reads ns and xml when it is invoked, not at this
        // point.
        return new Handler[] { new GenericHeaderHandler(ts, this) };
    }

    public void postProcessHandlerConfig(TestExec ts, Call c)
        throws AxisFault
    {
    }

    public Handler[] processHandlerConfigResponse(TestExec ts, Call c)
        throws AxisFault
    {
        return new Handler[0];
    }

    public void writeXML(PrintWriter pw)
    {
        XMLUtils.streamOpenTag(pw, GENERIC_TAG);

        XMLUtils.streamOpenTag(pw, NS_TAG);
        ns.writeXML(pw, 4);
        XMLUtils.streamCloseTag(pw, NS_TAG);

        XMLUtils.streamTagAndChild(pw, XML_TAG, StrUtil.safeString(xml));
        XMLUtils.streamCloseTag(pw, GENERIC_TAG);
    }

    /**
     * Makes it possible to treat the string in blurb as part of the whole document
     * (so namespace names will resolve) but renders as only that part.
     */
    static Element makeElementOwner(ParameterList ns, String blurb)
        throws Exception
    {
        final String PREFIX  = "<?xml version=\"1.0\" ?><Blurb";
        final String POSTFIX = "</Blurb>";

        StringBuffer sb = new StringBuffer(256);
        sb.append(PREFIX);
        for (int i=0; i<ns.size(); i++) {
            Parameter p = ns.get(i);
            sb.append(" xmlns:").append(p.getKey()).append("=\"").append(p.getValue()).append("\"");
        }
        sb.append(">").append(blurb).append(POSTFIX);
        String buffer2 = sb.toString();
        Document doc = XMLUtils.openXMLDocFromStrBuffer(buffer2);
        Element e = doc.getDocumentElement();
        return e;
    }

    /**
     * Collects state properties referenced by the namespace entries and by the fragment, which is
     * resolved against state when the handler runs.
     */
    public void fillAllPropertiesReferenced(Collection l)
    {
        PropertyUserUtils.addAllPropsWithBraceBrace(l, ns);
        PropertyUserUtils.fillGettersFromString(l, xml);
    }

    public void fillAllPropertiesSet(Collection l)
    {
    }

    /**
     * Demo that wraps a sample two-element addressing header under one namespace and prints the
     * resulting root element.
     */
    @NonNls
    static public void main(String[] args)
        throws Throwable
    {
        ParameterList ns = new ParameterList("wsa=http://localhost");
        
        String blurb = 
            "<wsa:Action>http://schemas.xmlsoap.org/ws/2004/01/eventing/Subscribe</wsa:Action>"+
            "<wsa:ReplyTo><wsa:Address>http://www.iona.com/Newcomer/StockOptions</wsa:Address></wsa:ReplyTo>";

        Element el = makeElementOwner(ns, blurb);
        System.out.println(el);
    }
}
