/*
 * Builds a recording session through the parent builder, then tells the handler's recording facade
 * to virtualize the JCA protocol with no extra configuration.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

public final class JCAVSAssetBuilder extends DefaultVSAssetBuilder {
    protected RecordingSession createRecordingSession(TransactionFrame root) throws LisaException {
        RecordingSession retval = super.createRecordingSession(root);

        handler.getRecordingFacade().virtualizeProtocol("JCA", null);

        return retval;
    }
}
