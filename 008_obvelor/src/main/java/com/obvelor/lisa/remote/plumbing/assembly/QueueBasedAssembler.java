package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Iterator;
import java.util.Map;

/**
 * Assembly of message fragments: a send leaf and a receiving frame meet on the same queue, since
 * no frame id travels with the message.
 */
public class QueueBasedAssembler {

    /**
     * Finds the staged send leaf for a receiving frame on its queue; without one the frame is staged
     * to wait.
     * 
     * @param frame the receiving frame
     * @param stagingAreaById waiting leaves by frame id
     * @param stagingAreaByParentId waiting frames by parent id
     * @return the leaf to stitch the frame to, or null
     */
    public static TransactionFrame childParentAssembly(TransactionFrame frame, Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId) {
        synchronized (stagingAreaById) {
            for (Iterator i = stagingAreaById.values().iterator(); i.hasNext();) {
                TransactionFrame leaf = (TransactionFrame) i.next();
                if (leaf != frame && leaf.isOutgoing() && frame.getQueue().equals(leaf.getQueue())) {
                    i.remove();
                    MessagingTransactionHelper.clearData(leaf);
                    return leaf;
                }
            }
        }
        stagingAreaByParentId.put(frame.getParentId(), frame);
        frame.setTransientState(System.currentTimeMillis());
        return null;
    }

    /**
     * Finds the staged receiving frame for a send leaf on its queue; without one the leaf is staged
     * to wait.
     * 
     * @param leaf the send leaf
     * @param stagingAreaById waiting leaves by frame id
     * @param stagingAreaByParentId waiting frames by parent id
     * @return the frame to stitch under the leaf, or null
     */
    public static TransactionFrame leafChildAssembly(TransactionFrame leaf, Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId) {
        synchronized (stagingAreaByParentId) {
            for (Iterator i = stagingAreaByParentId.values().iterator(); i.hasNext();) {
                TransactionFrame frame = (TransactionFrame) i.next();
                if (frame != leaf && frame.isIncoming() && leaf.getQueue().equals(frame.getQueue())) {
                    i.remove();
                    return frame;
                }
            }
        }
        stagingAreaById.put(leaf.getFrameId(), leaf);
        leaf.setTransientState(System.currentTimeMillis());
        MessagingTransactionHelper.setExtraMessageFrameInfo(leaf, leaf.getQueue());
        return null;
    }
}
