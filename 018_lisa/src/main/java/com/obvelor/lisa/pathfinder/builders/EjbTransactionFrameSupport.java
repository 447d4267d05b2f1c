/*
 * Prepares recorded EJB transaction frames for baseline test generation by adding the session's
 * JNDI connection settings to each one. updateEjbInfo returns a copy whose state XML keeps the
 * frame's own EJB details but takes the factory, URL, package prefixes, principal and credentials
 * from the session. Both step creation and the backing data file go through it. The data file has
 * two columns: the updated frame as XML and its recorded response.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;

import java.io.IOException;

public class EjbTransactionFrameSupport {
    @NonNls
    private static final String TRANSACTION_FRAME = "transaction_frame";
    @NonNls
    static final String EXPECTED_RESPONSE = "expected_result";

    public static TestNode createTransactionFrameStep(AbstractBaselineBuilder<EjbBaselineBuildSession> builder,
                                                      TestCase testCase,
                                                      TransactionFrame frame,
                                                      boolean consolidated,
                                                      EjbBaselineBuildSession session) {
        return TransactionFrameSupport.createSteps(builder, testCase, updateEjbInfo(frame, session), consolidated);
    }

    /**
     * Create backing data file holding each frame and its expected response.
     */
    static <T extends BaselineBuildSession> LargeDataTableFile
    createBackingDataFile(AbstractBaselineBuilder<EjbBaselineBuildSession> builder) throws IOException {
        // A single row array is refilled for each frame before being handed to addRow.
        String[] row = new String[2];
        LargeDataTableFile tableFile = new LargeDataTableFile(row.length);
        tableFile.setColumnName(0, TRANSACTION_FRAME);
        tableFile.setColumnName(1, EXPECTED_RESPONSE);
        for (TransactionFrame frame : builder.session.getFrames()) {
            TransactionFrame eframe = updateEjbInfo(frame, builder.session);
            row[0] = eframe.toXML();
            row[1] = eframe.getResponse();
            // When magic dates are enabled, both the frame XML and the response are generalized.
            if (builder.session.isApplyMagicDates()) {
                row[0] = VSEDateUtil.generalizeDates(row[0]);
                row[1] = VSEDateUtil.generalizeDates(row[1]);
            }
            tableFile.addRow(true, row);
        }
        return tableFile;
    }

    static TransactionFrame updateEjbInfo(TransactionFrame frame, EjbBaselineBuildSession session) {
        // If cloning fails the original frame is kept, so its state is then overwritten in place.
        TransactionFrame eframe = frame;
        try {
            eframe = (TransactionFrame) frame.clone();
        } catch (CloneNotSupportedException ignore) {
        }
        EjbInfo ejbSessionInfo = session.getEjbInfo();
        // Starts from the frame's own EJB details; only the connection and login settings below
        // are replaced with the session's.
        EjbInfo ejbFrameInfo = new EjbInfo(eframe);
        ejbFrameInfo.setJndiFactory(ejbSessionInfo.getJndiFactory());
        ejbFrameInfo.setJndiUrl(ejbSessionInfo.getJndiUrl());
        ejbFrameInfo.setJndiPkgPrefixes(ejbSessionInfo.getJndiPkgPrefixes());
        ejbFrameInfo.setPrincipal(ejbSessionInfo.getPrincipal());
        ejbFrameInfo.setCredentials(ejbSessionInfo.getCredentials());

        eframe.setState(ejbFrameInfo.toStateXML());
        return eframe;
    }
}
