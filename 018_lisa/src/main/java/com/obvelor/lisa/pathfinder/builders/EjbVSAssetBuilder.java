/*
 * Builds virtual service assets from recorded EJB traffic. Frames are kept only when their
 * generalized category is 40 and their provider URL matches that of the session's selected frame.
 * Each kept frame becomes a VSEFrame carrying arguments, result and operation, and each conversion
 * adds EJB virtualization settings to m_configuration. That configuration goes to the recording
 * facade when a recording session starts. Conversations are keyed by root session id, or root
 * frame id, and named by provider URL and bean name.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.EJBInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

public final class EjbVSAssetBuilder extends AbstractJavaVSAssetBuilder<VSAssetBuildSession> {
    private static final String URL_PATTERN = "url_pattern";

    /**
     * Accumulates across every converted frame, with later frames overwriting equal keys;
     * createRecordingSession passes on whatever has been gathered by the time it runs.
     */
    private ParameterList m_configuration = new ParameterList(false);

    @Override
    protected boolean isRelevant(TransactionFrame frame) {
        EJBInfo info = new EJBInfo().fromXML(session.getSelectedFrame().getState());
        String url = info.getProviderUrl();
        if (TransactionFrameUtils.getGeneralizedCategory(frame) == 40) {
            EJBInfo cinfo = new EJBInfo().fromXML(frame.getState());
            return url.equals(cinfo.getProviderUrl());
        }

        return false;
    }

    @Override
    protected Transaction toTransaction(TransactionFrame frame) {
        Transaction transaction = super.toTransaction(frame);
        // Ensures the "lisa.vse.session.key" metadata holds the conversation token, updating an
        // existing entry rather than adding a second one.
        Parameter parameter = transaction.getRequest().getMetaData().getParameter("lisa.vse.session.key");
        String conversationToken = frame.getRootSessionId();
        if (conversationToken == null) {
            conversationToken = frame.getRoot().getFrameId();
        }
        if (parameter == null) {
            transaction.getRequest().getMetaData().put("lisa.vse.session.key", conversationToken);
        } else {
            parameter.setValue(conversationToken);
        }
        return transaction;
    }

    @Override
    protected VSEFrame convertToVSEFrame(TransactionFrame frame) throws Exception {
        VSEFrame vseFrame = new VSEFrame(frame);
        vseFrame.setArgumentsXML(frame.getRequestArray());
        vseFrame.setArgumentsXML2(frame.getRequest2Array());
        vseFrame.setResultXML(frame.getResponse());

        EJBInfo info = new EJBInfo().fromXML(frame.getState());
        // The operation defaults to "<remote interface>.<method>".
        vseFrame.setOperation(info.getRemoteIfc() + "." + frame.getMethod());

        String remoteIfc = info.getRemoteIfc();
        String remoteHomeIfc = info.getRemoteHomeIfc();
        // When the source is known and not a "$Proxy" class and a class name is recorded, that
        // class name replaces both interfaces for the virtualize entries and the operation is
        // cleared.
        if (frame.getSource() != null && !frame.getSource().contains("$Proxy") && frame.getClassName() != null) {
            remoteIfc = frame.getClassName();
            remoteHomeIfc = frame.getClassName();
            vseFrame.setOperation(null);
        }

        // Adds url_pattern_<name> as the regex-escaped provider URL, virtualize_<hash> as the
        // interface name, and <name> as the home interface or, without one, the remote interface;
        // the <name> entry uses the recorded interfaces, not the substituted class name.
        m_configuration.put(URL_PATTERN + "_" + info.getName(), StrUtil.escapeRegExToken(info.getProviderUrl()));
        m_configuration.put("virtualize_" + remoteIfc.hashCode(), remoteIfc);
        m_configuration.put(info.getName(), (info.getRemoteHomeIfc() != null) ? info.getRemoteHomeIfc()
                : info.getRemoteIfc());
        if (info.getRemoteHomeIfc() != null) {
            // For beans with a home interface, "<home>.create" maps to the remote interface, and
            // the home is also marked for virtualization.
            m_configuration.put(info.getRemoteHomeIfc() + ".create", info.getRemoteIfc());
            m_configuration.put("virtualize_" + remoteHomeIfc.hashCode(), remoteHomeIfc);
        }

        return vseFrame;
    }

    /**
     * Start recording session
     */
    @Override
    protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
        RecordingSession rSession = super.createRecordingSession(frame);
        handler.getRecordingFacade().virtualizeProtocol("EJB", m_configuration);
        return rSession;
    }

    @Override
    protected String getConversationName(TransactionFrame frame) {
        EJBInfo info = new EJBInfo().fromXML(frame.getState());
        // For example, provider URL "p" and bean name "b" give "p/b".
        return info.getProviderUrl() + "/" + info.getName();
    }
}
