package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Builds the FrameInfo tree for one messaging category and matches producers/consumers and
 * requests/responses in it.
 */
public abstract class FrameInfoBuilder<M, D> {
    private static final Logger log = Logger.getLogger(FrameInfoBuilder.class);

    public FrameInfo<M, D> getFrameInfo(AssetContext context, TransactionFrame frame) {
        FrameInfo<M, D> selected = getFrameTree(context, frame);
        // Null when the selected frame is of another category or yields no FrameInfo.
        if(selected == null) return null;
        return buildTransaction(selected);
    }

    protected abstract ResponseMatchResult<M, D> createResponseMatchResult(
            int reqIndex, FrameInfo<M, D> req,
            int resIndex, FrameInfo<M, D> res);

    protected abstract int getCategory();

    protected abstract FrameInfo<M, D> getSingleFrameInfo(AssetContext context, TransactionFrame frame);

    /*
     * Iterates from the root of the transaction to the selected frame and adds all frames in between
     * (including frames under the level containing the selected frame and after the selected frame)
     * into frameInfo tree.
     * Returns the frame information of the selected frame
     */
    private FrameInfo<M, D> getFrameTree(AssetContext context, TransactionFrame frame) {
        if(getCategory() != TransactionFrameUtils.getGeneralizedCategory(frame)) return null;

        TransactionFrame parent;
        // Climbs to the topmost frame so the whole transaction is included, not just the selected
        // subtree.
        for(parent = frame; parent.getParent() != null; parent = parent.getParent());
        FrameInfo<M, D> root = new FrameInfo<M, D>();
        FrameInfo<M, D> fi = getFrameTree(context, parent, frame, root);
        // Pre-order links must exist before matchRequestResponses walks next().
        root.order(null);

        return fi;
    }

    /*
     * Recursively create frame information tree
     *
     * current = current frame
     * selected = selected frame (used as break condition)
     * parent of a level
     */
    private FrameInfo<M, D> getFrameTree(AssetContext context, TransactionFrame current, TransactionFrame selected, FrameInfo<M, D> parent) {
        // Frames of other categories or without info add no node; their children attach to the
        // nearest included ancestor.
        FrameInfo<M, D> fi = parent;
        if(getCategory() == TransactionFrameUtils.getGeneralizedCategory(current)) {
            FrameInfo<M, D> tfi = getSingleFrameInfo(context, current);
            if(tfi != null) {
                fi.addChild(tfi);
                fi = tfi;
            }
        }

        FrameInfo<M, D> selectedFi = null;
        for(TransactionFrame child : TransactionFrameUtils.getChildren(current)) {
            // Every child is visited even after the selected one is found, so the tree covers the
            // whole transaction.
            FrameInfo<M, D> tfi = getFrameTree(context, child, selected, fi);
            if(tfi != null) {
                selectedFi = tfi;
            }
        }

        if(selectedFi != null) {
            return selectedFi;
        }

        // fi != parent means current produced its own node; a selected frame without one returns
        // null.
        if(current == selected && fi != parent) {
            return fi;
        }
        return null;
    }


    /*
     * +-----------+
     * | FrameInfo | root of transaction <--- root
     * +-----------+
     *   |       |
     *   |       |
     *   |       +-------------------------------------------+
     *   |                                                   |
     * +-----------+                                       +-----------+
     * |    SEND   | <--------- producer-consumer -------- | RECEIVE   | <--- selected frame
     * +-----------+                                       +-----------+                             |
     *                                                       |                                       |
     *                                                       |                                       +----------------------------+
     *                                                       |                                                                    |
     *                                                     +-----------+                                                        +-----------+
     *                                                     | SEND      | request                                                | RECEIVE   | response
     *                                                     +-----------+                                                        +-----------+
     *
     * Input: selected node in transaction tree
     * Output: root of sub-tree to be included, containing all nodes that should be included in asset
     */
    private FrameInfo<M, D> buildTransaction(FrameInfo<M, D> frame) {
        FrameInfo<M, D> root;
        // Matching always runs over the whole tree, from its root.
        for(root = frame; root.getParent() != null; root = root.getParent());

        matchProducerConsumers(root);
        matchRequestResponses(root);

        // A selected request anchors the asset; a selected response defers to its request;
        // otherwise the frame itself.
        if(!frame.getResponses().isEmpty())
            return frame;

        if(frame.getRequest() != null)
            return frame.getRequest();

        return frame;
    }

    private void matchProducerConsumers(FrameInfo<M, D> root) {
        for(FrameInfo<M, D> child : root.getChildren()) {
            // root is producer, child is consumer
            if(root.isProducerForConsumer(child)) {
                root.getConsumers().add(child);
                child.setProducer(root);
            }
            // child carries the same message instance as root
            else if(root.isDuplicate(child)) {
                if(root.getMessage().isReceive()) {
                    if(root.getDuplicateConsumer() != null) {
                        log.warn("Found more than one duplicate consumer node in transaction under single parent node");
                    }
                    else {
                        root.setDuplicateConsumer(child);
                    }
                    // A nested duplicate receive inherits the outer receive's producer, which must
                    // already be set; parents are processed before their children.
                    child.setProducer(root.getProducer());
                }
                else {
                    child.setDuplicateProducer(root);
                }
            }
            matchProducerConsumers(child);
        }
    }

    /*
     * Brute force matching between all FrameInfo pairs.
     * Then greedily select request-response pairs sorted by best match first.
     */
    private void matchRequestResponses(FrameInfo<M, D> root) {
        List<ResponseMatchResult> list = new ArrayList<>();

        int reqIndex = 0;
        // Indices follow pre-order position, starting at 0 for the first node after the root, and
        // a response is always later than its request.
        for(FrameInfo<M, D> req = root.next(); req != null; req = req.next(), reqIndex++) {
            int resIndex = reqIndex + 1;
            for(FrameInfo<M, D> res = req.next(); res != null; res = res.next(), resIndex++) {
                if(canBeRequestResponse(req, res)) {
                    ResponseMatchResult result = createResponseMatchResult(reqIndex, req, resIndex, res);
                    
                    // Keeps only results at least as good as their own minimum threshold.
                    if(result.getMinimumResult().compareTo(result) <= 0)
                        list.add(result);
                }
            }
        }

        Collections.sort(list);

        // Walks sorted results from the end, i.e. best match first, assuming ascending sort puts
        // better matches last.
        for(ListIterator<ResponseMatchResult> iterator = list.listIterator(list.size()); iterator.hasPrevious();) {
            ResponseMatchResult rmr = iterator.previous();
            // skip responses that are already matched or act as a request themselves
            if(rmr.getResponse().getRequest() == null && rmr.getResponse().getResponses().isEmpty()) {
				rmr.getRequest().addResponse(rmr);
			}
		}
	}

    private boolean canBeRequestResponse(
            FrameInfo<M, D> req, FrameInfo<M, D> res) {
        // response was not sent by request producer
        if(res.getProducer() == req) return false;

        // same duplicate producer of request and response
        final FrameInfo<M, D> reqRootDuplicateProducer = FrameInfoUtils.<M, D>getRootDuplicateProducer(req);
        // Request and response that trace back to the same outermost send are the same message,
        // not a pair.
        if(reqRootDuplicateProducer == FrameInfoUtils.getRootDuplicateProducer(res)) return false;

        // same duplicate consumer of request and response
        if(FrameInfoUtils.getRootDuplicateConsumer(req) == FrameInfoUtils.getRootDuplicateConsumer(res)) return false;

        // response has different duplicate producer than request
        if(res.getProducer() != null) {
            final FrameInfo<M, D> resProducer = res.getProducer();
            // Rejects a response produced by the same message the request was sent as.
            if(reqRootDuplicateProducer == FrameInfoUtils.getRootDuplicateProducer(resProducer))
                return false;
        }

        return true;
    }
}
