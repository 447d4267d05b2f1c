/*
 * Stand-in for org.apache.axis.message.addressing.AddressingHeaders (Apache WS-Addressing for Axis 1, not served by any
 * registry). The WS-Addressing headers to send with a request. Needs org.apache.axis:axis on the stubs module's class path.
 */
package org.apache.axis.message.addressing;

public class AddressingHeaders {
    private Action action;
    private EndpointReference faultTo;
    private EndpointReference from;
    private MessageID messageID;
    private EndpointReference replyTo;
    private To to;

    public AddressingHeaders() {
    }

    public Action getAction() { return action; }
    public void setAction(Action action) { this.action = action; }
    public EndpointReference getFaultTo() { return faultTo; }
    public void setFaultTo(EndpointReference faultTo) { this.faultTo = faultTo; }
    public EndpointReference getFrom() { return from; }
    public void setFrom(EndpointReference from) { this.from = from; }
    public MessageID getMessageID() { return messageID; }
    public void setMessageID(MessageID messageID) { this.messageID = messageID; }
    public EndpointReference getReplyTo() { return replyTo; }
    public void setReplyTo(EndpointReference replyTo) { this.replyTo = replyTo; }
    public To getTo() { return to; }
    public void setTo(To to) { this.to = to; }
}
