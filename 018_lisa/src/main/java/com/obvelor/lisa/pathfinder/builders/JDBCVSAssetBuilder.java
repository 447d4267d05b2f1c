/*
 * Builds virtual JDBC service transactions from recorded SQL frames. A frame is relevant only if
 * it matches the session's connections, and addFrame expands each one into its SQL child frames.
 * convertToVSEFrame turns each frame into a VSE frame whose operation is the SQL. Along the way it
 * records driver, connection and statement classes, extra properties, parameter definitions and
 * URL filters into the shared configuration, which createRecordingSession passes to the JDBC
 * protocol virtualization. toTransaction groups the calls under one conversation key and marks
 * read-only calls after the first so they decline being current.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementParameter;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.jdbc.SQL;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.javabased.jdbc.AgentBasedJDBCProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JDBCVSAssetBuilder extends AbstractJavaVSAssetBuilder<JDBCVSAssetBuildSession> {
    private static final Logger log = LoggerFactory.getLogger(JDBCVSAssetBuilder.class);
    private static final String URL_PATTERN = "url_pattern";
    /**
     * Shared across every converted frame. Its keys are class-and-method pairs, extra property
     * names, SQL text and url_pattern entries.
     */
    private ParameterList configuration;
    /**
     * Escaped URL filters already stored, so each distinct filter gets only one url_pattern key.
     */
    private Set<String> filters;

    public JDBCVSAssetBuilder() {
        configuration = new ParameterList(false);
        filters = new HashSet<String>();
    }

    protected boolean isRelevant(TransactionFrame tf) {
        return TransactionFrameUtils.getGeneralizedCategory(tf) == 50 && tf.getFrameId().endsWith("-SQL") && session.sharesConnectionInfo(tf);
    }

    /**
     * Adds the frame's SQL children to the session rather than the frame itself; a frame without
     * children adds nothing.
     */
    protected void addFrame(TransactionFrame tf) {
        List<TransactionFrame> kids = JDBCVSAssetBuildSession.getSQLFrames(tf);

        if (kids != null) {
            session.getFrames().addAll(kids);
        }
    }

    protected RecordingSession createRecordingSession(TransactionFrame root) throws LisaException {
        RecordingSession retval = super.createRecordingSession(root);

        handler.getRecordingFacade().virtualizeProtocol("JDBC", configuration);

        return retval;
    }

    protected void createProtocolHandler() {
        handler = new AgentBasedJDBCProtocolHandler();
    }

    /**
     * The conversation key is the root's session id, or the root frame ID when that id is null,
     * and an existing key is overwritten. Any failure is logged and null is returned.
     */
    protected Transaction toTransaction(TransactionFrame tf) {
        try {
            Transaction retval = super.toTransaction(tf);

            // associate all SQL calls with a session
            Parameter param = retval.getRequest().getMetaData().getParameter("lisa.vse.session.key");
            String conversation = tf.getRoot().getSessionId();

            if (conversation == null) {
                conversation = tf.getRoot().getFrameId();
            }

            if (param == null) {
                retval.getRequest().getMetaData().put("lisa.vse.session.key", conversation);
            } else {
                param.setValue(conversation);
            }

            // Unless the frame carries the first.in.conversation marker, a read-only statement is
            // set to decline being current.
            boolean first = tf.get("first.in.conversation") != null;

            if (!first && isReadOnly(tf)) {
                retval.setDeclineBeingCurrent(true);
            }

            return retval;
        } catch (Exception e) {
            log.error("An error occurred while converting TransactionFrame " + tf.getFrameId() + " to Transaction.", e);
        }

        return null;
    }

    protected VSEFrame convertToVSEFrame(TransactionFrame tf) throws Exception {
        ConnectionInfo cnxnInfo = new ConnectionInfo().fromXML(tf.getState());
        Properties extraProps = cnxnInfo.getExtra();
        StatementInfo stmtInfo = new StatementInfo().fromXML(tf.getRequest());
        SQL sql = new SQL(stmtInfo.getSql());
        StatementParameter[] defs = stmtInfo.getParameterData();
        List<Object> arguments = new ArrayList<Object>();

        storeFilter(cnxnInfo.getUrl(), cnxnInfo.getUsername());
        configuration.put(cnxnInfo.getDriverClass() + "." + cnxnInfo.getDriverMethod(), cnxnInfo.getConnectionClass());
        configuration.put(stmtInfo.getConnectionClass() + "." + stmtInfo.getConnectionMethod(), stmtInfo.getStatementClass());

        if (extraProps != null) {
            for (String key : extraProps.stringPropertyNames()) {
                configuration.put(key, extraProps.getProperty(key));
            }
        }

        if (defs != null) {
            configuration.put(sql.getSQL(), XStreamFactory.newJDBCStream().toXML(defs));
        }

        // The argument array always has four entries: the SQL's VSE arguments, the parameter
        // values, the URL and the user name. The same array is set as both argument lists.
        arguments.add(sql.getVSEArguments().toArray());
        arguments.add(stmtInfo.getParamValues().toArray());
        arguments.add(cnxnInfo.getUrl());
        arguments.add(cnxnInfo.getUsername());

        // modify the operation to be the actual SQL we are calling
        VSEFrame retval = vseFrameBuilder.buildVSEFrame(tf, null);
        Object[] args = arguments.toArray();

        retval.setOperation(sql.getVSEOperation());
        retval.setArguments(args);
        retval.setArguments2(args);

        return retval;
    }

    @NonNls
    private void storeFilter(String url, String user) {
        String filter;

        if (user != null && user.length() > 0) {
            filter = url + ";user=" + user;
        } else {
            filter = url;
        }

        filter = StrUtil.escapeRegExToken(filter);

        if (filters.add(filter)) {
            String key = URL_PATTERN;

            if (configuration.containsKey(key)) {
                int i = 2;

                while (configuration.containsKey(URL_PATTERN + "_" + i))
                    i++;

                key = URL_PATTERN + "_" + i;
            }

            configuration.put(key, filter);
        }
    }

    /**
     * Parses the statement and the response data sets, then asks the SQL whether it is read-only
     * given the total write count.
     */
    private boolean isReadOnly(TransactionFrame tf) {
        StatementInfo stmtInfo = new StatementInfo().fromXML(tf.getRequest());
        SQL sql = new SQL(stmtInfo.getSql());
        MultiDataSet mds = new MultiDataSet().fromXML(tf.getResponse());

        return sql.isReadOnly(mds.getTotalWriteCount());
    }

    /**
     * Names the conversation after the display text of the frame's root.
     */
    protected String getConversationName(TransactionFrame root) {
        return root.getRoot().getDisplay();
    }
}
