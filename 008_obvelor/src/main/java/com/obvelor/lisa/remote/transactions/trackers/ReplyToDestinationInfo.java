package com.obvelor.lisa.remote.transactions.trackers;

/**
 * LISA External TranscationInfo class for JMSDestination
 * instances and implementations.
 */
public class ReplyToDestinationInfo extends UnknownDestinationInfo {

  /**
   * JMSReplyToDestinationInfo ctor
   * 
   * @param replyToDestination the underlying JMSDestination being used at this step
   * within JMS message processing logic
   */
  public ReplyToDestinationInfo(Object replyToDestination) {
    super(replyToDestination);
  }

  public String getName() {
    return "ReplyTo-" + super.getName();
  }

  protected String getXmlTagName() {
    return "ReplyToDestination";
  }
}
