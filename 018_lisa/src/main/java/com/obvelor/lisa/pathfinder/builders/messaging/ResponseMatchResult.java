/*
 * Scores how well a request frame and a candidate response frame pair up in a message flow, so
 * candidate pairings can be ranked. The constructor derives every scoring fact once: the index
 * gap, whether the reply-to matches, whether agents agree on the client and service sides, whether
 * the send/receive roles are opposite, header correlation from the subclass, child depth, and each
 * frame's duplicate depth. Many facts are tri-state Booleans where null means unknown. The
 * could-be predicates treat unknown as possible, while isReplyTo treats it as no. compareTo then
 * ranks results on these facts in a fixed priority.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;

/**
 * This class represents a match result. The syntax of this match result is complicated by the fact that it needs to
 * account for the fact that a child stack trace has been propagated beyond a depth of one and a de-duplicated source
 * frame has multiple consumers or a de-duplicated destination frame has multiple producers.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP",
                  justification = "We have reason to return null for a Boolean.")
abstract class ResponseMatchResult<M, D> implements Comparable<ResponseMatchResult<M, D>> {

    private final FrameInfo<M, D> request;

    private final FrameInfo<M, D> response;

    /**
     * Response index minus request index; 0 when built with the two-argument constructor. A
     * smaller gap ranks higher in compareTo.
     */
    protected int indexDifference;

    /**
     * Number of duplicate-producer or duplicate-consumer links behind the frame, from
     * getDuplicateDepth.
     */
    protected int requestDuplicateDepth;

    protected int responseDuplicateDepth;

    /**
     * Tri-state facts: null means the frames did not carry enough information to decide.
     */
    protected Boolean replyToMatches;

    protected Boolean clientAgentMatches;

    protected Boolean serviceAgentMatches;

    protected Boolean oppositePubSub;

    protected DestinationProperties.TransactionTracking headerMatches;

    /**
     * Number of parent steps from the response up to the request's producer, or null when the
     * response is not under it.
     */
    protected Integer childDepth;

    /**
     * Leaves both frames, every Boolean and the Integer null and every int 0, so isReplyTo,
     * isCorrelated and isChild are false while couldBeSameAgent and couldBeOppositePubSub are
     * true.
     */
    protected ResponseMatchResult() {
        request = null;
        response = null;
    }

    public ResponseMatchResult(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {
        this(req, 0, res, 0);
    }

    /**
     * The helpers below are overridable and getCorrelation is abstract, so subclass code runs here
     * before the subclass's own field initializers and must not rely on that state.
     */
    public ResponseMatchResult(final FrameInfo<M, D> req, final int reqIndex, final FrameInfo<M, D> res, final int resIndex) {
        request = req;
        response = res;
        indexDifference = resIndex - reqIndex;
        replyToMatches = matchesReplyTo(req, res);
        clientAgentMatches = clientAgentMatches(req, res);
        serviceAgentMatches = serviceAgentMatches(req, res);
        oppositePubSub = isComplementPubSub(req, res);
        headerMatches = getCorrelation(req, res);
        childDepth = getChildDepth(req, res);
        requestDuplicateDepth = getDuplicateDepth(req);
        responseDuplicateDepth = getDuplicateDepth(res);
    }

    /**
     * @return The minimum match result for this match result class.
     */
    public abstract ResponseMatchResult<M, D> getMinimumResult();

    /**
     * @return The request frame matched in this result.
     */
    public FrameInfo<M, D> getRequest() {
        return request;
    }

    /**
     * @return The response frame matched in this result.
     */
    public FrameInfo<M, D> getResponse() {
        return response;
    }

    /**
     * @return How the request and response header data of this match result correlate, or {@code null} if unknown.
     */
    public DestinationProperties.TransactionTracking getHeaderMatches() {
        return headerMatches;
    }

    @Override
    public int compareTo(final ResponseMatchResult that) {
        // Greedier result is before less greedy results
        if (couldBeSameAgent() && !that.couldBeSameAgent()) {
            // Positive means this result ranks higher. A result whose agents may agree beats one
            // where they are known to differ.
            return 1;
        } else if (!couldBeSameAgent() && that.couldBeSameAgent()) {
            return -1;
        }

        // Unknown send/receive roles count as possibly opposite, so only a known same-direction
        // pair loses here.
        if (couldBeOppositePubSub() && !that.couldBeOppositePubSub()) {
            return 1;
        } else if (!couldBeOppositePubSub() && that.couldBeOppositePubSub()) {
            return -1;
        }

        // Greedier result is before less greedy results
        if (isReplyTo() && !that.isReplyTo()) {
            return 1;
        } else if (!isReplyTo() && that.isReplyTo()) {
            return -1;
        }

        // Greedier result is before less greedy results
        if (isCorrelated() && !that.isCorrelated()) {
            return 1;
        } else if (!isCorrelated() && that.isCorrelated()) {
            return -1;
        }

        // Less duplicate depth is before more duplicate depth
        if (requestDuplicateDepth == responseDuplicateDepth && that.requestDuplicateDepth != that.responseDuplicateDepth) {
            // A result whose two frames sit at the same duplicate depth beats one whose depths
            // differ.
            return 1;
        } else if (requestDuplicateDepth != responseDuplicateDepth && that.requestDuplicateDepth == that.responseDuplicateDepth) {
            return -1;
        }

        // Less duplicate depth is before more duplicate depth
        if (requestDuplicateDepth == responseDuplicateDepth && that.requestDuplicateDepth == that.responseDuplicateDepth) {
            // When both are balanced, the shallower wins: this 0/0 against that 2/2 gives 2 - 0 =
            // 2, so this ranks higher.
            return that.requestDuplicateDepth - requestDuplicateDepth;
        }

        // Less duplicate depth is before more duplicate depth
        final int depthDifferentComparison = Math.max(that.requestDuplicateDepth, that.responseDuplicateDepth) - Math.max(requestDuplicateDepth, responseDuplicateDepth);
        // When both are unbalanced, the deeper side of each is compared: this 1/3 against that 2/4
        // gives 4 - 3 = 1.
        if (depthDifferentComparison != 0) {
            return depthDifferentComparison;
        }

        // By index difference
        if (indexDifference != that.indexDifference) {
            // The closer pairing wins: this gap 1 against that gap 3 gives 3 - 1 = 2.
            return that.indexDifference - indexDifference;
        }

        // Children appear before non-children
        if (isChild() && !that.isChild()) {
            return 1;
        } else if (!isChild() && that.isChild()) {
            return -1;
        }

        // Equal on every criterion, so results with different frames can still compare as 0.
        return 0;
    }

    boolean isCorrelated() {
        // Any known header correlation other than SEQUENTIAL counts; null means unknown.
        return headerMatches != null && headerMatches != DestinationProperties.TransactionTracking.SEQUENTIAL;
    }

    boolean isChild() {
        return childDepth != null;
    }

    boolean isReplyTo() {
        // Unknown reply-to counts as no match here, unlike the could-be checks.
        return replyToMatches != null && replyToMatches;
    }

    boolean couldBeSameAgent() {
        // A known client-side answer decides alone. The service-side answer is used only when the
        // client side is null, and unknown on both sides counts as possible.
        return (clientAgentMatches == null || clientAgentMatches) && (clientAgentMatches != null || serviceAgentMatches == null || serviceAgentMatches);
    }

    boolean couldBeOppositePubSub() {
        return oppositePubSub == null || oppositePubSub;
    }

    protected abstract DestinationProperties.TransactionTracking getCorrelation(final FrameInfo<M, D> req, final FrameInfo<M, D> res);

    protected Boolean matchesReplyTo(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {
        // True only when the request's reply-to is an InstanceDifferentiatedAsset equal in
        // instance to the response destination. False needs both assets of that type and unequal;
        // every other mix stays null.
        if (req.getMessage().getReplyToAsset() instanceof InstanceDifferentiatedAsset && ((InstanceDifferentiatedAsset) req.getMessage().getReplyToAsset()).equalsInstance(res.getMessage().getDestinationAsset())) {
            return true;
        } else if (req.getMessage().getReplyToAsset() instanceof InstanceDifferentiatedAsset && res.getMessage().getDestinationAsset() instanceof InstanceDifferentiatedAsset && !((InstanceDifferentiatedAsset) req.getMessage().getReplyToAsset()).equalsInstance(res.getMessage().getDestinationAsset())) {
            return false;
        } else {
            return null;
        }
    }

    protected Boolean clientAgentMatches(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {
        final FrameInfo<M, D> pro;
        // Compares the agent that produced the request with the agent that consumed the response.
        // A request that is not a send is replaced by its producer.
        if (req.getMessage().isSend()) {
            pro = req;
        } else {
            if (req.getProducer() != null) {
                pro = req.getProducer();
            } else {
                return null;
            }
        }

        final FrameInfo<M, D> con;
        if (res.getMessage().isReceive()) {
            con = res;
        } else {
            // A response with several consumers cannot belong to one client agent, so that is a
            // definite no; no consumers means unknown.
            if (res.getConsumers().size() == 1) {
                con = res.getConsumers().iterator().next();
            } else if (res.getConsumers().size() > 1) {
                return Boolean.FALSE;
            } else {
                return null;
            }
        }

        // If either agent id is missing the result is null; otherwise the ids are compared with
        // equals.
        if (pro.getAgentId() != null && con.getAgentId() != null) {
            return pro.getAgentId().equals(con.getAgentId());
        } else {
            return null;
        }
    }

    protected Boolean serviceAgentMatches(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {
        final FrameInfo<M, D> con;
        // Mirror of clientAgentMatches: compares the agent consuming the request with the agent
        // producing the response.
        if (req.getMessage().isReceive()) {
            con = req;
        } else {
            if (req.getConsumers().size() == 1) {
                con = req.getConsumers().iterator().next();
            } else if (req.getConsumers().size() > 1) {
                return Boolean.FALSE;
            } else {
                return null;
            }
        }

        final FrameInfo<M, D> pro;
        if (res.getMessage().isSend()) {
            pro = res;
        } else {
            if (res.getProducer() != null) {
                pro = res.getProducer();
            } else {
                return null;
            }
        }

        if (pro.getAgentId() != null && con.getAgentId() != null) {
            return pro.getAgentId().equals(con.getAgentId());
        } else {
            return null;
        }
    }

    protected Boolean isComplementPubSub(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {

        // Only pure send or pure receive frames decide. Opposite pure roles give true and equal
        // pure roles give false. A frame flagged as both or neither gives null.
        if (req.getMessage().isReceive() && !req.getMessage().isSend()) {
            if (res.getMessage().isReceive() && !res.getMessage().isSend()) {
                return false;
            } else if (!res.getMessage().isReceive() && res.getMessage().isSend()) {
                return true;
            }
        }

        if (!req.getMessage().isReceive() && req.getMessage().isSend()) {
            if (res.getMessage().isReceive() && !res.getMessage().isSend()) {
                return true;
            } else if (!res.getMessage().isReceive() && res.getMessage().isSend()) {
                return false;
            }
        }

        return null;
    }

    protected Integer getChildDepth(final FrameInfo<M, D> req, final FrameInfo<M, D> res) {
        final FrameInfo<M, D> parent;
        // The request's producer, when present, is the frame the response must descend from.
        if (req.getProducer() != null) {
            parent = req.getProducer();
        } else {
            parent = req;
        }

        int depth = 0;
        FrameInfo<M, D> i = res;
        while (i != null) {
            // At each level the frame is first swapped for its producer, so a received copy is
            // matched through the frame that sent it.
            if (i.getProducer() != null) {
                i = i.getProducer();
            }

            // If the response's own producer is the parent this returns 0. If the response's
            // parent frame, or that frame's producer, is the parent, it returns 1.
            if (i == parent) {
                return depth;
            }

            i = i.getParent();
            depth++;
        }

        // The walk reached the top without meeting the parent, so the response is not a child.
        return null;
    }

    protected int getDuplicateDepth(final FrameInfo<M, D> fi) {
        int depth = 0;
        FrameInfo<M, D> i = fi;
        // The duplicate-producer chain takes precedence; the consumer chain is walked only when
        // there is no duplicate producer.
        if (i.getDuplicateProducer() != null) {
            while (i != null) {
                i = i.getDuplicateProducer();
                depth++;
            }
            // The loop also counts the starting frame, so one is removed. A frame whose duplicate
            // producer has none loops twice and yields 1.
            depth--;
        } else if (i.getDuplicateConsumer() != null) {
            while (i != null) {
                i = i.getDuplicateConsumer();
                depth++;
            }
            depth--;
        }

        // 0 when the frame has neither kind of duplicate.
        return depth;
    }

}
