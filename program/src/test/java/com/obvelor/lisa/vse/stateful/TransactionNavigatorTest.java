package com.obvelor.lisa.vse.stateful;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;

import org.junit.jupiter.api.Test;

/** A LOOSE node finds a match among its cousins and among the root's children. */
public class TransactionNavigatorTest {

    private static TransactionNode node(String operation, TransactionNode parent) {
        TransactionNode n = new TransactionNode();
        n.getRequest().setOperation(operation);
        n.getRequest().setMatchTolerance(MatchTolerance.OPERATION);
        n.setNavigationTolerance(NavigationTolerance.LOOSE);
        if (parent != null) n.setParentTransaction(parent);
        return n;
    }

    @Test
    public void looseMatchSearchesRootChildrenTwoLevelsAboveParent() {
        TransactionNode root = node("root", null);
        TransactionNode current = node("current", node("parent", node("grandparent", root)));
        TransactionNode other = node("other", root);
        Request inbound = new Request();
        inbound.setOperation("other");
        assertSame(other, TransactionNavigator.getNextTransactionNode(null, current, inbound));
    }

    @Test
    public void looseMatchSearchesCousins() {
        TransactionNode grandparent = node("grandparent", null);
        TransactionNode current = node("current", node("parent", grandparent));
        TransactionNode cousin = node("cousin", node("uncle", grandparent));
        Request inbound = new Request();
        inbound.setOperation("cousin");
        assertSame(cousin, TransactionNavigator.getNextTransactionNode(null, current, inbound));
    }
}
