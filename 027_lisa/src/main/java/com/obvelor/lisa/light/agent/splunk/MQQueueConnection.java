/*
 * Plain holder of MQ connection settings, with the port kept as a string.
 */
package com.obvelor.lisa.light.agent.splunk;

class MQQueueConnection {
  String m_requestQueue;
  String m_responseQueue;
  String m_queueManager;
  String m_hostName;
  String m_port;
  String m_channel;
  String m_username;
  String m_password;
}
