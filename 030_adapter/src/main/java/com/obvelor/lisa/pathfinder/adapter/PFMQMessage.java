/*
 * Holds one MQ message as package-private string fields plus two string-to-string maps, with no
 * behaviour of its own.
 */
package com.obvelor.lisa.pathfinder.adapter;

import java.util.Map;

class PFMQMessage {
    String m_client;
    String m_request;
    String m_method;
    String m_response;
    String m_state; 
    
    String m_mid;  
    String m_cid; 
    String m_queueName;  
    String m_queueManagerName;  
    String m_remoteIP;
    Map <String, String> m_mqMessageMap; 
    Map <String, String> m_mqConnectionMap;
}
