package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Base of JDBC extensions: answers the executions of virtualized statements itself when
 * {@link #onStatementHijack} returns a result, before the VS model is asked. A MultiDataSet result
 * is shaped like {@link VSEJDBCManager} shapes the model's answers.
 */
public abstract class JDBCVSEInterceptor extends AbstractVSEInterceptor {

    /**
     * Customize resultset, update counts and outparams to return in a MultiDataSet or return a VSE
     * directive (NO_HIJACK, PROCEED, etc...); null lets the VS model answer.
     */
    protected abstract Object onStatementHijack(ConnectionInfo ci, StatementInfo si);

    public Object onPreHijack(VSEFrame frame, Object src, String clazz, String method, String signature,
            Object[] args, Object ret) throws Exception {
        if (ret != Rules.PROCEED || !(src instanceof Statement) || !method.startsWith("execute")) {
            return ret;
        }
        StatementInfo si = (StatementInfo) VSEJDBCManager.getStatements2StatementInfos().get(src);
        Connection cn = (Connection) VSEJDBCManager.getStatements2Connections().get(src);
        ConnectionInfo ci = cn != null ? (ConnectionInfo) VSEJDBCManager.getConnections2ConnectionInfos().get(cn) : null;
        if (si == null || ci == null) {
            return ret;
        }
        if (args.length >= 1 && args[0] instanceof String) {
            si.setSql(args[0].toString());
        }
        Object result = onStatementHijack(ci, si);
        if (result == null) {
            return ret;
        }
        if (!(result instanceof MultiDataSet)) {
            return result;
        }
        MultiDataSet mds = (MultiDataSet) result;
        mds.resetDataSets();
        si.setResult(mds);
        if (signature.endsWith(")Z")) {
            return mds.getCurrentDataSet() == null ? Boolean.FALSE : Boolean.TRUE;
        } else if (signature.endsWith(")I")) {
            return new Integer(mds.getCurrentUpdateCount());
        } else if (signature.endsWith(")[I")) {
            int[] counts = new int[mds.getUpdateCounts().size()];
            int index = 0;
            for (Iterator i = mds.getUpdateCounts().values().iterator(); i.hasNext();) {
                counts[index++] = ((Number) i.next()).intValue();
            }
            return counts;
        } else {
            DataSet ds = mds.getCurrentDataSet();
            if (ds == null) {
                return null;
            }
            ResultSet rs = ds.generateResultSet();
            VSEJDBCManager.getResultsets2Datasets().put(rs, ds);
            VSEJDBCManager.getResultsets2Statements().put(rs, src);
            return rs;
        }
    }
}
