/*
 * Builds a virtual service asset from recorded webMethods frames. addFrameToSession walks the
 * frame tree depth-first and adds each frame that passes both the base check and the
 * interface/service match against the session's selected frame. createRecordingSession sets the
 * handler to treat every transaction as stateless, and passes this builder's ParameterList to the
 * WebMethods protocol. convertToVSEFrame copies the request, response and service identity into
 * each VSEFrame and records the service name in that same ParameterList.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.WMInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.ParameterList;

public class WMVSAssetBuilder extends AbstractJavaVSAssetBuilder<VSAssetBuildSession> {
    private static final String SERVICE = "service";
    /**
     * Holds entries of the form "service.<hash of name>" mapped to the name. Names with equal hash
     * codes share a key, so the later entry overwrites the earlier one.
     */
    private ParameterList m_configuration = new ParameterList(false);

    @Override
    public void addFrameToSession(TransactionFrame frame) {
        if(frame == null)
            return;

        // Relevance includes the webMethods interface/service match applied in the overridden isRelevant.
        if(isRelevant(frame))
            addFrame(frame);

        // In single-frame mode only the given frame is considered and its children are never
        // visited.
        if(session.isSingleFrame())
            return;

        // Children are visited in pre-order, after their parent.
        for(TransactionFrame child : TransactionFrameUtils.getChildren(frame))
            addFrameToSession(child);
    }

    @Override
    protected boolean isRelevant(TransactionFrame frame) {
        return super.isRelevant(frame) && WMSupport.isRelevant(session.getSelectedFrame(), frame);
    }

    @Override
    protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
        RecordingSession session = super.createRecordingSession(frame);
        // Stateless treatment is set before the protocol is registered with the recording facade.
        handler.setTreatAllAsStateless(true);
        handler.getRecordingFacade().virtualizeProtocol("WebMethods", m_configuration);
        return session;
    }

    @Override
    protected VSEFrame convertToVSEFrame(TransactionFrame frame) throws Exception {
        VSEFrame vseFrame = new VSEFrame(frame);

        vseFrame.setArgumentsXML(new String[]{ frame.getRequest() });
        vseFrame.setArgumentsXML2(new String[]{ frame.getRequest2() });
        vseFrame.setResultXML(frame.getResponse());

        WMInfo info = new WMInfo().fromXML(frame.getState());
        vseFrame.setClassName(info.getInterface());
        vseFrame.setMethod(info.getService());
        vseFrame.setOperation(info.getName());

        // A name n gives the key "service." + n.hashCode(); a negative hash gives a key such as
        // "service.-42". Repeating a name rewrites the same value, and a null name throws out of
        // this method.
        m_configuration.put(SERVICE + "." + info.getName().hashCode(), info.getName());

        return vseFrame;
    }

    @Override
    protected String getConversationName(TransactionFrame frame) {
        // The conversation is named after the frame's display text.
        return frame.getDisplay();
    }
}
