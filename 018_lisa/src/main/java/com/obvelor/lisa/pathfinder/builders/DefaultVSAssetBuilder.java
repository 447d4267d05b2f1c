/*
 * Collects virtual-service frames for any protocol by asking the inherited vseFrameBuilder to
 * virtualize each recorded frame tree, and remembers which VSEFrame came from which
 * TransactionFrame. When a frame is not virtualized as a whole, its children are tried one by one,
 * recursively. convertToVSEFrame later returns the remembered VSEFrame and registers its resource
 * with the recording facade. Failures are logged and the frame is skipped, so one bad frame does
 * not stop the rest.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;

import java.util.HashMap;
import java.util.Map;

public class DefaultVSAssetBuilder extends AbstractJavaVSAssetBuilder<VSAssetBuildSession> {

    private static final Log log = Log.getLogger(DefaultVSAssetBuilder.class.getName());

    /**
     * Filled by the visitor during addFrameToSession and read by convertToVSEFrame. Frames the
     * visitor never reached have no entry, so conversion returns null for them.
     */
    private Map<TransactionFrame, VSEFrame> vseFrameByTransactionFrame = new HashMap<TransactionFrame, VSEFrame>();

    @Override
    public void addFrameToSession(TransactionFrame frame) {
        int selectedCategory = session.getSelectedCategory();
        String selectedName = session.getSelectedName();
        boolean consolidateByName = session.isConsolidateByName();
        try {
            // The selected name is passed only when the session consolidates by name, and null is
            // passed otherwise.
            addFrameToSession(frame, selectedCategory, consolidateByName ? selectedName : null);
        } catch (Exception e) {
            // frames that fail to virtualize are skipped
            log.error("Frame could not be virtualized and was skipped", e);
        }
    }

    private void addFrameToSession(TransactionFrame frame, int selectedCategory, String selectedName) throws Exception {

        boolean virtualized = vseFrameBuilder.virtualizeTransactionFrameTree(frame, selectedCategory, selectedName, new VSEFrameBuilder.Visitor() {

            public void accept(TransactionFrame transactionFrame, VSEFrame vseFrame) {
                addFrame(transactionFrame, vseFrame);
            }

            public void addTargetProtocol(String protocol) {
                handler.getRecordingFacade().virtualizeProtocol(protocol, null);
            }

        });

        // Children are tried only when the parent was not virtualized. Each child has its own try,
        // so one failure does not skip its siblings.
        if (!virtualized)
            for (TransactionFrame child : TransactionFrameUtils.getChildren(frame))
                try {
                    addFrameToSession(child, selectedCategory, selectedName);
                } catch (Exception e) {
                    // frames that fail to virtualize are skipped
                    log.error("Child frame could not be virtualized and was skipped", e);
                }

    }

    private void addFrame(TransactionFrame transactionFrame, VSEFrame vseFrame) {
        // Null pairs from the visitor are ignored, so neither the map nor the inherited frame list
        // gets a half entry.
        if (transactionFrame == null || vseFrame == null)
            return;

        vseFrameByTransactionFrame.put(transactionFrame, vseFrame);
        addFrame(transactionFrame);
    }

    @Override
    protected VSEFrame convertToVSEFrame(TransactionFrame frame) {
        VSEFrame vseFrame = vseFrameByTransactionFrame.get(frame);
        // Virtualizes the class at the frame's resource URI only when a VSEFrame was recorded for
        // that frame.
        if (vseFrame != null)
            handler.getRecordingFacade().virtualizeClass(vseFrame.getVirtualizedResourceURI());
        return vseFrame;
    }

    @Override
    protected String getConversationName(TransactionFrame frame) {
        // The conversation name is the text of the VSEConversation element in the frame's XML
        // state.
        return XMLUtils.getSimpleElementText(frame.getState(), "VSEConversation");
    }

}
