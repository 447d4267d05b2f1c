/*
 * List panel of conversation proxies for one service image, linked to a transactions panel and to
 * a parent that must be a ConversationsPanel. Adding creates a conversation in the service image,
 * wraps it in a proxy, appends it and notifies the transactions panel. Deleting asks for
 * confirmation, tells the parent first, then removes the conversation from the list model and the
 * service image and notifies the transactions panel. Swaps are applied to the service image's
 * conversation list, and selection changes are passed on to the parent.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;

import java.util.Collections;
import java.util.List;

final class ConversationListPanel extends ObjectListPanel<ConversationProxy> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";
    private ServiceImage serviceImage;
    private TransactionsPanel transactionsPanel;

    ConversationListPanel(TransactionsPanel transactionsPanel, ServiceImage serviceImage) {
        super(0);
        this.transactionsPanel = transactionsPanel;
        this.serviceImage = serviceImage;
    }

    /**
     * Replaces the whole list. The transformer only casts, so every item must already be a
     * ConversationProxy.
     */
    void setConversationList(List<ConversationProxy> items) {
        this.clear();
        this.model.addAll(buildList(items, new Transformer<ConversationProxy>() {
            public ConversationProxy transform(Object o) {
                return (ConversationProxy)o;
            }
        }));
        // JList sizes its cells from a non-null prototype value. A resource text is used only
        // while the list is empty, and null afterwards lets real entries decide the size.
        this.list.setPrototypeCellValue(this.model.getSize() > 0 ? null : ModuleVSE.resources.get("autogen.vse.stateful.sieditor.ConversationListPanel.str.0", new String[0]));
        this.add.setEnabled(true);
    }

    void addObject() {
        Conversation conversation = this.serviceImage.addConversation();
        this.addNewConversation(conversation);
    }

    /**
     * Also called directly with conversations that already exist. Unlike addObject(), it does not
     * add the conversation to the service image.
     */
    ConversationProxy addNewConversation(Conversation conversation) {
        ConversationProxy proxy = new ConversationProxy(this.transactionsPanel, conversation);
        this.addObject(proxy);
        this.transactionsPanel.newConversationCreated(proxy);
        return proxy;
    }

    protected void swap(int index1, int index2) {
        // Applies the same index swap to the service image's own conversation list.
        Collections.swap(this.serviceImage.getConversations(), index1, index2);
    }

    void deleteSelectedObject() {
        ConversationProxy selected = (ConversationProxy) this.list.getSelectedValue();
        if (selected != null && LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.conversation.confirm.delete", new String[0]))) {
            ((ConversationsPanel)this.getParent()).conversationBeingDeleted();
            this.model.remove(selected);
            this.serviceImage.removeConversation(selected.getConversation());
            this.transactionsPanel.conversationDeleted(selected);
            this.list.requestFocus();
            this.setHasChanged(true);
        }

    }

    /**
     * Clears the changed flag only; nothing is written here.
     */
    void saveChanges() {
        this.setHasChanged(false);
    }

    protected void selectedItemChanged() {
        // The proxy is null when nothing is selected, and it is passed to the parent unchanged.
        ConversationProxy proxy = (ConversationProxy) this.list.getSelectedValue();
        ((ConversationsPanel)this.getParent()).conversationSelectionChanged(proxy);
    }
}
