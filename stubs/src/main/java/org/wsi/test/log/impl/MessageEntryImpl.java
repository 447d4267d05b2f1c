/*
 * Stand-in for org.wsi.test.log.impl.MessageEntryImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). One HTTP message of a monitor log; written as a messageEntry element whose headers and
 * message are CDATA sections.
 */
package org.wsi.test.log.impl;

import org.wsi.test.log.MessageEntry;

public class MessageEntryImpl implements MessageEntry {
    private String id;
    private String conversationId;
    private String type;
    private String timestamp;
    private String senderHostAndPort;
    private String receiverHostAndPort;
    private String encoding;
    private String httpHeaders;
    private String message;
    private boolean mimeContent;
    private int bom;

    public void setId(String id) { this.id = id; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public void setType(String type) { this.type = type; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setSenderHostAndPort(String hostAndPort) { this.senderHostAndPort = hostAndPort; }
    public void setReceiverHostAndPort(String hostAndPort) { this.receiverHostAndPort = hostAndPort; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setHTTPHeaders(String headers) { this.httpHeaders = headers; }
    public void setMessage(String message) { this.message = message; }
    public void setMimeContent(boolean mimeContent) { this.mimeContent = mimeContent; }
    public void setBOM(int bom) { this.bom = bom; }
    public String getId() { return id; }
    public String getConversationId() { return conversationId; }
    public String getType() { return type; }
    public String getTimestamp() { return timestamp; }
    public String getSenderHostAndPort() { return senderHostAndPort; }
    public String getReceiverHostAndPort() { return receiverHostAndPort; }
    public String getEncoding() { return encoding; }
    public String getHTTPHeaders() { return httpHeaders; }
    public String getMessage() { return message; }
    public boolean isMimeContent() { return mimeContent; }
    public int getBOM() { return bom; }

    public String toXMLString(String nsName) {
        String p = (nsName == null || nsName.isEmpty()) ? "" : nsName + ":";
        StringBuilder b = new StringBuilder();
        b.append('<').append(p).append("messageEntry");
        attr(b, "ID", id);
        attr(b, "conversationID", conversationId);
        attr(b, "type", type);
        attr(b, "timestamp", timestamp);
        b.append(">\n");
        b.append("  <").append(p).append("messageContent");
        if (bom != 0) {
            attr(b, "BOM", String.valueOf(bom));
        }
        attr(b, "encoding", encoding);
        attr(b, "mimeContent", String.valueOf(mimeContent));
        b.append('>').append(cdata(message)).append("</").append(p).append("messageContent>\n");
        b.append("  <").append(p).append("senderHostAndPort>").append(escape(senderHostAndPort)).append("</").append(p)
                .append("senderHostAndPort>\n");
        b.append("  <").append(p).append("receiverHostAndPort>").append(escape(receiverHostAndPort)).append("</")
                .append(p).append("receiverHostAndPort>\n");
        b.append("  <").append(p).append("httpHeaders>").append(cdata(httpHeaders)).append("</").append(p)
                .append("httpHeaders>\n");
        b.append("</").append(p).append("messageEntry>\n");
        return b.toString();
    }

    private static void attr(StringBuilder b, String name, String value) {
        if (value != null) {
            b.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String cdata(String s) {
        if (s == null) {
            return "";
        }
        return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
