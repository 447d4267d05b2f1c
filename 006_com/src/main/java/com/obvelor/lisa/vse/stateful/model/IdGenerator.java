/*
 * Gives a permanent id to every object in a service image whose id is still 0, numbering upward
 * from the highest id already present. A throwaway instance makes two passes over the same objects
 * in the same order. The image itself comes first, then each conversation followed by its starter
 * node tree, then the stateless transaction nodes, then the two unknown-request responses when
 * present. The scan pass records the maximum id and whether any zero exists; the assign pass runs
 * only if one does.
 */
package com.obvelor.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for generating IDs for stateful objects.
 *
 */
public final class IdGenerator
{
    /**
     * If ids are {3, 0, 7, 0} in traversal order, scan leaves id = 7 and missingIds = true, and
     * generate gives the two zeros 8 and 9.
     */
    public static void generateIds(ServiceImage serviceImage) {
        IdGenerator idGenerator = new IdGenerator(serviceImage);
        idGenerator.scan();
        if (idGenerator.missingIds) {
            idGenerator.generate();
        }
    }


    private ServiceImage serviceImage;
    /**
     * Holds the highest id seen during scan; during generate it becomes the last id handed out.
     */
    private long id;
    private boolean missingIds;


    private IdGenerator(ServiceImage serviceImage) {
        this.serviceImage = serviceImage;
        // Starting at 0 means that when every object lacks an id, numbering begins at 1.
        id = 0;
        missingIds = false;
    }


    private void scan() {
        Response ucr = serviceImage.getUnknownConversationalRequestResponse();
        Response usr = serviceImage.getUnknownStatelessRequestResponse();

        accumulate(serviceImage);
        accumulateConversations(serviceImage.getConversations());
        accumulate(serviceImage.getStatelessTransactions());
        if (ucr != null) {
            accumulate(ucr);
        }
        if (usr != null) {
            accumulate(usr);
        }
    }

    private void accumulateConversations(List<Conversation> conversations) {
        // A one-slot list is reused so each starter node can go through the list overload, which
        // also walks its specifics and children; the slot is overwritten on each iteration.
        List<TransactionNode> work = new ArrayList<TransactionNode>(1);
        work.add(null);
        for (Conversation conversation : conversations) {
            TransactionNode starter = conversation.getStarter();

            accumulate(conversation);
            if (starter != null) {
                work.set(0, starter);
                accumulate(work);
            }
        }
    }

    /**
     * Depth-first: the node itself, then each of its specific transactions with their request and
     * responses, then its children recursively, so recursion depth grows with tree depth.
     */
    private void accumulate(List<TransactionNode> nodes) {
        for (TransactionNode node : nodes) {
            accumulate(node);
            for (Transaction transaction : node.getSpecifics()) {
                accumulate(transaction);
            }
            accumulate(node.getChildren());
        }
    }

    private void accumulate(Transaction transaction) {
        // The cast selects the IdObject overload for the transaction itself; without it this call
        // would pick this same overload and never stop.
        accumulate((IdObject) transaction);
        accumulate(transaction.getRequest());
        for (Response response : transaction.getResponses()) {
            accumulate(response);
        }
    }

    private void accumulate(IdObject object) {
        // Only exactly 0 counts as missing; a negative id is neither flagged nor able to raise the
        // maximum, so with only negative ids numbering still starts at 1.
        long objectId = object.getId();
        if (objectId == 0) {
            missingIds = true;
        } else {
            id = StrictMath.max(id, objectId);
        }
    }


    /**
     * The assignment order here decides which object receives which number, so it mirrors scan
     * step for step.
     */
    private void generate() {
        Response ucr = serviceImage.getUnknownConversationalRequestResponse();
        Response usr = serviceImage.getUnknownStatelessRequestResponse();

        assign(serviceImage);
        assignConversations(serviceImage.getConversations());
        assign(serviceImage.getStatelessTransactions());
        if (ucr != null) {
            assign(ucr);
        }
        if (usr != null) {
            assign(usr);
        }
    }

    private void assignConversations(List<Conversation> conversations) {
        List<TransactionNode> work = new ArrayList<TransactionNode>(1);
        work.add(null);
        for (Conversation conversation : conversations) {
            TransactionNode starter = conversation.getStarter();

            assign(conversation);
            if (starter != null) {
                work.set(0, starter);
                assign(work);
            }
        }
    }

    private void assign(List<TransactionNode> nodes) {
        for (TransactionNode node : nodes) {
            assign(node);
            for (Transaction transaction : node.getSpecifics()) {
                assign(transaction);
            }
            assign(node.getChildren());
        }
    }

    private void assign(Transaction transaction) {
        assign((IdObject) transaction);
        assign(transaction.getRequest());
        for (Response response : transaction.getResponses()) {
            assign(response);
        }
    }

    private void assign(IdObject object) {
        long objectId = object.getId();
        if (objectId == 0) {
            // Pre-increment makes the first new id max + 1; objects that already have a nonzero id
            // are left unchanged, even if two of them share a value.
            object.setId(++id);
        }
    }
}
