/*
 * Groups an MQ transaction's messages with the frames built from them; both string IDs start
 * empty, not null.
 */
package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.List;

class PFMQTransaction {
    List<PFMQMessage> m_pfMQMessageList;
    List <TransactionFrame> m_pfFrameList;
    String m_messageID = "";    
    String m_lastFrameID = ""; 
    TransactionFrame m_lastTransactionFrame = null; 
}
