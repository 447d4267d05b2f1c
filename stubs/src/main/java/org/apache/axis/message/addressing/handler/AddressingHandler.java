/*
 * Stand-in for org.apache.axis.message.addressing.handler.AddressingHandler (Apache WS-Addressing for Axis 1, not served by any
 * registry). An Axis handler. On the request it writes the WS-Addressing headers: those set
 * in the call property "org.apache.axis.message.addressing.REQUEST.HEADERS", and where one is not set and
 * its "addressing.sendDefault..." property is not "false", a default (Action = the SOAPAction, MessageID =
 * a new uuid URN, To = the endpoint address, From = the anonymous address). The namespace is the call
 * property "addressing.namespace.URI" (2004/08 by default); "addressing.setMustUnderstand" = "true"
 * marks the headers mustUnderstand. On the response it marks the addressing headers as processed. Needs org.apache.axis:axis on the stubs module's class path.
 */
package org.apache.axis.message.addressing.handler;

import java.util.Iterator;
import java.util.UUID;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;

public class AddressingHandler extends BasicHandler {
    private static final long serialVersionUID = 1L;
    public static final String REQUEST_HEADERS = "org.apache.axis.message.addressing.REQUEST.HEADERS";
    public static final String DEFAULT_NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    public AddressingHandler() {
    }

    public void invoke(MessageContext mc) throws AxisFault {
        String ns = prop(mc, "addressing.namespace.URI", DEFAULT_NAMESPACE);
        if (mc.getPastPivot()) {
            Message response = mc.getResponseMessage();
            if (response != null) {
                Iterator it = response.getSOAPEnvelope().getHeaders().iterator();
                while (it.hasNext()) {
                    SOAPHeaderElement h = (SOAPHeaderElement) it.next();
                    if (ns.equals(h.getNamespaceURI())) {
                        h.setProcessed(true);
                    }
                }
            }
            return;
        }
        Message request = mc.getRequestMessage();
        if (request == null) {
            return;
        }
        SOAPEnvelope env = request.getSOAPEnvelope();
        Object o = mc.getProperty(REQUEST_HEADERS);
        AddressingHeaders h = o instanceof AddressingHeaders ? (AddressingHeaders) o : new AddressingHeaders();
        boolean must = "true".equalsIgnoreCase(prop(mc, "addressing.setMustUnderstand", "false"));
        try {
            String action = h.getAction() != null ? h.getAction().toString()
                    : sendDefault(mc, "addressing.sendDefaultAction") ? mc.getSOAPActionURI() : null;
            add(env, ns, "Action", action, must);
            String id = h.getMessageID() != null ? h.getMessageID().toString()
                    : sendDefault(mc, "addressing.sendDefaultID") ? "uuid:" + UUID.randomUUID() : null;
            add(env, ns, "MessageID", id, must);
            String to = h.getTo() != null ? h.getTo().toString()
                    : sendDefault(mc, "addressing.sendDefaultTo") ? mc.getStrProp(MessageContext.TRANS_URL) : null;
            add(env, ns, "To", to, must);
            EndpointReference from = h.getFrom() != null ? h.getFrom()
                    : sendDefault(mc, "addressing.sendDefaultFrom") ? new EndpointReference(ns + "/role/anonymous") : null;
            addEndpoint(env, ns, "From", from, must);
            addEndpoint(env, ns, "ReplyTo", h.getReplyTo(), must);
            addEndpoint(env, ns, "FaultTo", h.getFaultTo(), must);
        } catch (SOAPException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private static String prop(MessageContext mc, String name, String dflt) {
        Object v = mc.getProperty(name);
        return v == null ? dflt : v.toString();
    }

    private static boolean sendDefault(MessageContext mc, String name) {
        return !"false".equalsIgnoreCase(prop(mc, name, "true"));
    }

    private static void add(SOAPEnvelope env, String ns, String name, String value, boolean must) {
        if (value == null || value.isEmpty()) {
            return;
        }
        SOAPHeaderElement e = new SOAPHeaderElement(ns, name, value);
        e.setMustUnderstand(must);
        env.addHeader(e);
    }

    private static void addEndpoint(SOAPEnvelope env, String ns, String name, EndpointReference epr, boolean must)
            throws SOAPException {
        if (epr == null || epr.getAddress() == null || epr.getAddress().isEmpty()) {
            return;
        }
        SOAPHeaderElement e = new SOAPHeaderElement(ns, name);
        e.addChildElement("Address", "wsa", ns).addTextNode(epr.getAddress());
        e.setMustUnderstand(must);
        env.addHeader(e);
    }
}
