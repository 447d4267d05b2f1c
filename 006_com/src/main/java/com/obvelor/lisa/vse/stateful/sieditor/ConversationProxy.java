package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Conversation;

/**
 * Display proxy for a conversation, shown by its name.
 */
class ConversationProxy extends IdObjectProxy {

    ConversationProxy(TransactionsPanel owner, Conversation conversation) {
        super(owner, conversation);
    }

    @Override
    protected String getBaseText() {
        return "{}" + getConversation().getName();
    }

    public Conversation getConversation() {
        return (Conversation) object;
    }
}
