/*
 * Plain field holder for one MQ message, flagged as request or response.
 */
package com.obvelor.lisa.light.agent.splunk;

class MQMessage {
  String m_threadID;
  String m_messageId;
  String m_messageBody;
  String m_date;
  String m_source;
  String m_characterSet;
  boolean m_isRequest;
}
