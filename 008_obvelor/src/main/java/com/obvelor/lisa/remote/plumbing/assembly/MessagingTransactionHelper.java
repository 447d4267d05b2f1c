package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the assembly keeps about message sends still waiting for their receiving side, by frame id.
 */
public class MessagingTransactionHelper {

    private static final Map s_info = Collections.synchronizedMap(new HashMap());

    /**
     * @param frame a sending leaf
     * @return what is kept about its waiting message (its queue), or null if it waits for none
     */
    public static Object getExtraMessageFrameInfo(TransactionFrame frame) {
        return s_info.get(frame.getFrameId());
    }

    static void setExtraMessageFrameInfo(TransactionFrame frame, Object info) {
        s_info.put(frame.getFrameId(), info);
    }

    /**
     * Forgets what is kept about the frame and the frames below it.
     */
    public static void clearData(TransactionFrame frame) {
        for (Iterator i = frame.selectAll(new ITransactionTraversal() {
            public boolean traverse(TransactionFrame f) {
                return true;
            }
        }).iterator(); i.hasNext();) {
            s_info.remove(((TransactionFrame) i.next()).getFrameId());
        }
    }
}
