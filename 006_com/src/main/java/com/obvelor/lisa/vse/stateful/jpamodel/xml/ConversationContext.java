/*
 * Turns each child element of a conversation into its starter transaction: the transaction is
 * built as conversational with metadata on, persisted, and set as starter of the Conversation
 * found by id, all in one JPA transaction, after which the entity manager is cleared.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.stateful.jpamodel.Conversation;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within a single conversation.
 */
public final class ConversationContext extends DocumentParser.Context {
    private Long conversationId;

    public ConversationContext(Long cid) {
        conversationId = cid;
    }
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        Transaction transaction = TransactionContext.createTransaction(tag, attr, true, TransactionContext.DoingMeta.YES);
        JpaUtil.getVSEUtil().getEm().getTransaction().begin();
        JpaUtil.getVSEUtil().getEm().persist(transaction);
        Conversation c = JpaUtil.getVSEUtil().getEm().find(Conversation.class, conversationId);
        c.setStarter(transaction);
        JpaUtil.getVSEUtil().getEm().getTransaction().commit();
        JpaUtil.getVSEUtil().getEm().clear();
        // Only the id is passed on because clear() has detached the entity; a later child element
        // would replace this starter.
        return new TransactionContext(null, transaction.getId(), true, true);
    }
}
