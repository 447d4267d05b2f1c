package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds VSE frames from recorded JDBC frames: the connection info is the frame state, the
 * statement info its request and the data sets its response. The operation and arguments are laid
 * out as {@link VSEJDBCManager} sends them when playing back.
 */
public class VSEJDBCFrameBuilder implements VSEFrameBuilder {
    private static final int CATEGORY_JDBC = 50;

    public boolean isVirtualizable(TransactionFrame tf) {
        return tf != null && tf.getCategory() == CATEGORY_JDBC && tf.getRequest() != null && tf.getState() != null;
    }

    public VSEFrame buildVSEFrame(TransactionFrame in, VSEFrame out) throws Exception {
        if (isVirtualizable(in)) {
            if (out == null) {
                out = new VSEFrame(in);
            }
            ConnectionInfo ci = new ConnectionInfo().fromXML(in.getState());
            StatementInfo si = new StatementInfo().fromXML(in.getRequest());
            SQL sql = new SQL(si.getSql());

            List args = new ArrayList();
            args.add(sql.getVSEArguments().toArray());
            args.add(si.getParamValues().toArray());
            args.add(ci.getUrl());
            args.add(ci.getUsername());

            out.setOperation(sql.getVSEOperation());
            out.setArguments(args.toArray());
            out.setArguments2(args.toArray());
            out.setResultXML(in.getResponse());
        }
        return out;
    }

    public boolean virtualizeTransactionFrameTree(TransactionFrame frame, int selectedCategory, String selectedName,
            Visitor visitor) throws Exception {
        VSEFrame vseFrame = buildVSEFrame(frame, null);
        if (vseFrame == null) {
            boolean result = false;
            for (int i = 0; i < frame.getChildren().size(); i++) {
                if (virtualizeTransactionFrameTree(frame.getChild(i), selectedCategory, selectedName, visitor)) {
                    result = true;
                }
            }
            return result;
        }
        if (TransactionFrameUtils.getGeneralizedCategory(frame) == TransactionFrameUtils.generalizeCategory(selectedCategory)) {
            visitor.accept(frame, vseFrame);
            return true;
        }
        return false;
    }

    public Boolean isStatelessPreferred(TransactionFrame transactionFrame) {
        return isVirtualizable(transactionFrame) ? Boolean.TRUE : null;
    }
}
