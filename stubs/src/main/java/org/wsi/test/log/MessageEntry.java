/*
 * Stand-in for org.wsi.test.log.MessageEntry of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). One HTTP message (request or response) of a monitor log.
 */
package org.wsi.test.log;

public interface MessageEntry {
    void setId(String id);

    void setConversationId(String conversationId);

    void setType(String type);

    void setTimestamp(String timestamp);

    void setSenderHostAndPort(String hostAndPort);

    void setReceiverHostAndPort(String hostAndPort);

    void setEncoding(String encoding);

    void setHTTPHeaders(String headers);

    void setMessage(String message);

    void setMimeContent(boolean mimeContent);

    void setBOM(int bom);

    String getId();

    String getConversationId();

    String getType();

    String getTimestamp();

    String getSenderHostAndPort();

    String getReceiverHostAndPort();

    String getEncoding();

    String getHTTPHeaders();

    String getMessage();

    boolean isMimeContent();

    int getBOM();

    /** The entry as a messageEntry element, in the given namespace prefix (none when empty). */
    String toXMLString(String nsName);
}
