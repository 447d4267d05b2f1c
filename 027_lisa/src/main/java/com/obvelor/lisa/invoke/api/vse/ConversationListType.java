package com.obvelor.lisa.invoke.api.vse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConversationListType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="ConversationListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}conversation" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConversationListType", propOrder = {
    "conversation"
})
public class ConversationListType {

    // JAXB fills this field directly on unmarshal and bypasses the getter. When the input has no
    // conversation elements, the field stays null until getConversation is called. Marshalling a
    // null list writes no conversation elements.
    @XmlElement(required = true)
    protected List<ConversationType> conversation;

    /**
     * Sample:
     *
     * <pre>
     *     &lt;conversation
     *         id="_181925071"
     *         operationId="5aa5aeb7-ccd1-4288-ac2d-9a9174da7ee6"
     *         reqId="2783ae9a-3c95-4b06-baa0-fa58df97f34c"&gt;
     *         &lt;request
     *             id="_21422_573_181925071"
     *             operationId="5aa5aeb7-ccd1-4288-ac2d-9a9174da7ee6"
     *             source="[resolver]4AP4:client-connection|ID:4E76:client-connection-3E"
     *             target="/payroll 0 0-client-connection-5A"
     *             operation="POST /payroll HTTP/1.1"/&gt;
     *         &lt;response requestId="_21422_573_181925071"&gt;
     *             &lt;responseCode&gt;HTTP/1.1 200 OK&lt;/responseCode&gt;
     *             &lt;attributes&gt;
     *                 &lt;param name="Content-Length"&gt;557&lt;/param&gt;
     *                 &lt;param name="Content-Type"&gt;text/html&lt;/param&gt;
     *                 &lt;param name="RTIME"&gt;2&lt;/param&gt;
     *             &lt;/attributes&gt;
     *             &lt;body&gt;
     *                 &lt;![CDATA[&lt;html&gt;
     *                               &lt;head&gt;
     *                               &lt;title&gt;Static Demo Web Sample&lt;/title&gt;
     *                               &lt;meta http-equiv="Content-Type" content="text/html; charset=ISO-8859-1"/&gt;
     *                               &lt;/head&gt;
     *                               &lt;body bgcolor="#ffffff"&gt;
     *                               &lt;h1&gt;Static Demo Web Sample&lt;/h1&gt;
     *                               Web service received the following message&lt;br/&gt;&lt;pre&gt;Date: Mon, 10 Apr 2017 18:44:31 GMT
     *                               &lt;/pre&gt;
     *                               &lt;/body&gt;
     *                               &lt;/html&gt;]]&gt;
     *     &lt;/body&gt;
     *     &lt;/response&gt;
     *     &lt;/conversation&gt;
     * </pre>
     *
     * @return
    *     {@link ConversationType }
    *     Conversation element specifies an individual exchange
     */
    public List<ConversationType> getConversation() {
        // Read through this getter rather than the field. It turns a null field into an empty list
        // and returns that same list on later calls, so entries added by callers are marshalled.
        if (conversation == null) {
            conversation = new ArrayList<>();
        }
        return this.conversation;
    }

}
