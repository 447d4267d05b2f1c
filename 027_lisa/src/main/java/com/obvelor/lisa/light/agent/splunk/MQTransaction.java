/*
 * Pairs one MQ request message with its response message.
 */
package com.obvelor.lisa.light.agent.splunk;

class MQTransaction {
  MQMessage m_request;
  MQMessage m_response;
}
