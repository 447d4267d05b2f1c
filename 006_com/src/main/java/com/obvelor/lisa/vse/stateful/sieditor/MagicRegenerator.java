/*
 * Runs as a processing callback over a service image. It first walks the transaction tree under
 * each conversation's starter, then each stateless transaction. On every transaction it reaches,
 * it generalizes dates and then creates magic strings. The recursion processes a node before its
 * specifics and children, so every transaction in each tree is handled once per run.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.common.MagicStringGenerator;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.util.List;

/**
 * Regenerates the magic strings of the current VSE.
 */
final class MagicRegenerator implements ProcessingCallback {
    private ServiceImage serviceImage;

    MagicRegenerator(ServiceImage serviceImage) {
        this.serviceImage = serviceImage;
    }

    public void doCallback(Object data) throws Throwable {
        List<Conversation> conversations = serviceImage.getConversations();
        for (Conversation conv : conversations) {
            TransactionNode root = conv.getStarter();
            // Conversations without a starter node are skipped.
            if (root != null)
                regenerateMagic(root);
        }

        List<TransactionNode> statelesseess = serviceImage.getStatelessTransactions();
        for (TransactionNode node : statelesseess)
            regenerateMagic(node);
    }

    /**
     * Each transaction gets date generalization before magic string creation. For a
     * TransactionNode, the specifics are handled first, then the children, each recursively; plain
     * transactions are leaves.
     */
    private void regenerateMagic(Transaction tran) {
        VSEDateUtil.generalizeDates(tran);
        MagicStringGenerator.createMagicStrings(tran);
        if (tran instanceof TransactionNode) {
            TransactionNode node = (TransactionNode) tran;
            List<Transaction> specs = node.getSpecifics();
            for (Transaction spec : specs) {
                regenerateMagic(spec);
            }
            List<TransactionNode> children = node.getChildren();
            for (Transaction child : children) {
                regenerateMagic(child);
            }
        }
    }
}
