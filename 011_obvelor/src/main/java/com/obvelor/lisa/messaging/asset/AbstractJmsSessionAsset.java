/*
 * Builds a JMS Session from a connection asset, and picks createSession, createQueueSession or
 * createTopicSession by the asset's runtime domain. The transacted flag and the acknowledge mode
 * are kept as spec payloads. The same two values are copied to and from JMS test steps and to and
 * from VSE carrier metadata, so the asset, the step and the carrier carry the same session
 * settings. A single static runtime policy decides whether an open session may be reused or kept
 * idle. It does this by searching the asset graph for an async message source parent. Equality and
 * hash add only the connection asset to what the superclass compares.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JmsSessionMode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a JMS Session asset. This asset is domain aware and can either be a PointToPoint Queue Session, a
 * PubSub Topic Session or a common Session shared between the PubSub Topic and PointToPoint Queue domains.
 *
 */
public abstract class AbstractJmsSessionAsset<C extends Session> extends AbstractJmsMultiVersionAsset<C> implements PortableAsset<C>, RuntimeAsset<C> {
    @SuppressWarnings({"UnusedDeclaration"})
    private static final Log logger = LogFactory.getLog(AbstractJmsSessionAsset.class);

    /**
     * Metadata keys shared by writeToVseCarrier and readFromVseCarrier; both methods must use the
     * same key for a value to round-trip.
     */
    @NonNls
    private static final String VSEPROP_ACKMODE = "ackMode";
    @NonNls
    private static final String VSEPROP_TRANSACTED = "transacted";

    /**
     * Each asset gets its own payload objects from cloneMetaData of the shared constants, and
     * createSpecParameterList exposes them.
     */
    private final SpecPayload<Boolean> transacted = JmsAssetConstants.FIELD_SPEC_TRANSACTED.cloneMetaData();
    private final SpecPayload<Integer> acknowledgeMode = JmsAssetConstants.FIELD_SPEC_ACKNOWLEDGEMODE.cloneMetaData();
    private final SpecAsset<Connection> connectionAsset = JmsAssetConstants.ASSET_SPEC_CONNECTION.cloneMetaData();

    /**
     * The domains passed here become the supported domains; readFromTestNode accepts a step only
     * when COMMON is among them.
     */
    protected AbstractJmsSessionAsset(JmsDomain... domains) {
        super(domains);
    }

    /**
     * Parameter order is connection first, then acknowledge mode, then transacted.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(connectionAsset, acknowledgeMode, transacted);
    }

    /**
     * Compares the stored, unresolved acknowledge mode with the value of the client-acknowledge
     * constant.
     */
    public boolean requiresClientAcknowledge() {
        return acknowledgeMode.getValueInstance().equals(JmsAssetConstants.FIELD_VALUE_SPEC_CLIENT_ACKNOWLEDGE.getValue());
    }

    /**
     * A commit is needed when the transacted flag is set or when the acknowledge mode holds the
     * transacted constant's value, so either way of marking a session transacted counts.
     */
    public boolean requiresSessionCommit() {
        return transacted.getValueInstance() || acknowledgeMode.getValueInstance().equals(JmsAssetConstants.FIELD_VALUE_SPEC_TRANSACTED.getValue());
    }

    public String getType() {
        return "javax.jms.Session";
    }

    /**
     * The connection asset is the parameter given to the superclass for domain awareness.
     */
    @Override
    protected Asset<?> getParameterDomainAwareAsset() {
        return connectionAsset.getValue();
    }

    /**
     * Spends the first two thirds of the progress range opening the connection through the asset
     * runtime and the last third creating the session. The domain then picks the factory method:
     * COMMON uses the plain Connection API. POINT_TO_POINT and PUB_SUB first check the
     * connection's class. A JMSException is rethrown as a LisaException that names the connection
     * asset.
     */
    public C createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        JmsDomain domain = getRuntimeDomain();
        // Both settings are resolved against the context here, unlike the no-context getters
        // below, which return the stored value.
        boolean transacted = this.transacted.getValueInstance(context);
        int acknowledgeMode = this.acknowledgeMode.getValueInstance(context);

        Connection connection = (Connection) context.getAssetRuntime().openAsset(context, connectionAsset.getValue(), ProgressUtils.wrap(progress, .0, .67));
        // The local copy is used only to name the connection asset in error messages.
        final Asset<? extends Connection> connectionAsset = this.connectionAsset.getValue();
        progress = ProgressUtils.wrap(progress, .67, 1);

        switch (domain) {
            case COMMON: {
                Session session;
                if (progress != null) {
                    progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.7"));
                }
                try {
                    session = connection.createSession(transacted, acknowledgeMode);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.0", AssetUtils.getAssetName(context, connectionAsset), e.getMessage()), e);
                }

                return (C) session;
            }

            case POINT_TO_POINT: {
                // Rejects a connection that is not a QueueConnection before the cast, and reports
                // the actual class, so the caller gets a LisaException rather than a
                // ClassCastException.
                if (!(connection instanceof QueueConnection)) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.2", AssetUtils.getAssetName(context, connectionAsset), connection.getClass()), null);

                }

                Session session;
                if (progress != null) {
                    progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.8"));
                }
                try {
                    session = ((QueueConnection) connection).createQueueSession(transacted, acknowledgeMode);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.1", AssetUtils.getAssetName(context, connectionAsset), e.getMessage()), e);
                }

                return (C) session;
            }

            case PUB_SUB: {
                // Same guard as the queue case, for TopicConnection.
                if (!(connection instanceof TopicConnection)) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.5", AssetUtils.getAssetName(context, connectionAsset), connection.getClass()), null);

                }

                Session session;
                if (progress != null) {
                    progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.9"));
                }
                try {
                    session = ((TopicConnection) connection).createTopicSession(transacted, acknowledgeMode);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.2", AssetUtils.getAssetName(context, connectionAsset), e.getMessage()), e);
                }

                return (C) session;
            }

            // Any domain value not handled above is reported as an unsupported domain.
            default:
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.8", domain), null);
        }
    }

    /**
     * Always reports the session as open, so the runtime never discards a cached session on a
     * liveness check.
     */
    public boolean isInstanceOpen(AssetContext context, C instance, ProgressCallback progress) throws LisaException {
        return true;
    }

    /**
     * A failure on close is wrapped with this session asset's name, not the connection's.
     */
    public void closeInstance(AssetContext context, C instance, ProgressCallback progress) throws LisaException {
        if (progress != null) {
            progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.10"));
        }
        try {
            instance.close();
        } catch (JMSException e) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.3", AssetUtils.getAssetName(context, this), e), e);
        }
    }

    /**
     * Returns the raw stored value without context resolution; createInstance and the write
     * methods resolve against the context instead.
     */
    public Boolean isTransacted() {
        return transacted.getValueInstance();
    }

    public SpecPayload<Boolean> getTransactedSpecPayload() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted.setValueInstance(transacted);
    }

    public Integer getAcknowledgeMode() {
        return acknowledgeMode.getValueInstance();
    }

    public SpecPayload<Integer> getAcknowledgeModeSpecPayload() {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(Integer acknowledgeMode) {
        this.acknowledgeMode.setValueInstance(acknowledgeMode);
    }

    public Asset<? extends Connection> getConnectionAsset() {
        return connectionAsset.getValue();
    }

    public void setConnectionAsset(Asset<? extends Connection> connectionAsset) {
        this.connectionAsset.setValue(connectionAsset);
    }

    /**
     * Nests under the connection's prefix: a connection prefix of "conn" gives "conn.sess", and a
     * connection with no prefix gives just "sess".
     */
    public String getPrefix(AssetContext context) {
        String parent = context.getAssetPrefixRegistry().getPrefix(context, connectionAsset.getValue());
        return parent != null ? parent + ".sess" : "sess";
    }

    /**
     * The session takes its generated name from its connection asset.
     */
    public String generateName(AssetContext context) {
        return AssetUtils.getAssetName(context, connectionAsset.getValue());
    }

    /**
     * Reads the session mode of the JMS step, taking the publish or subscribe side depending on the action type.
     */
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        // The checks run in order: the step's type, COMMON domain support, then the superclass
        // read. Any failure returns false before the session fields are touched.
        if (!isCorrectType(context, testNode, testExec)) {
            return false;
        }

        if (!getSupportedDomains().contains(JmsDomain.COMMON)) {
            return false;
        }

        if (!super.readFromTestNode(context, testNode, testExec)) {
            return false;
        }

        JMSNode step = (JMSNode) testNode;

        final JmsSessionMode sessionMode;
        // A producer action reads the publish-side mode and a consumer action reads the subscribe
        // side. A context that is neither is not read.
        if (JmsAssetConstants.isProducerActionType(context)) {
            sessionMode = step.getPublishSessionMode();
        } else if (JmsAssetConstants.isConsumerActionType(context)) {
            sessionMode = step.getSubscribeSessionMode();
        } else {
            return false;
        }

        // A null mode leaves the current values unchanged. A transacted mode clears the
        // acknowledge mode to null and sets transacted to true. Any other mode copies its
        // acknowledge mode and sets transacted to false.
        if (sessionMode != null) {
            if (sessionMode.isTransacted()) {
                acknowledgeMode.setValueInstance(null);
                this.transacted.setValueInstance(true);
            } else {
                acknowledgeMode.setValueInstance(sessionMode.getAcknowledgeMode());
                transacted.setValueInstance(false);
            }
        }

        return true;
    }

    public TestNode createTestNode(AssetContext context) {
        return super.createTestNode(context);
    }

    /**
     * The superclass writes first, then the session settings go on the JMSNode. The producer and
     * consumer checks are independent, so a context that passes both sets both the publish and the
     * subscribe side.
     */
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        super.writeToTestNode(context, testNode, config, dataset);

        JMSNode jmsNode = AssetUtils.ensureClass(testNode, JMSNode.class);

        if (JmsAssetConstants.isProducerActionType(context)) {
            jmsNode.setPublishWithTrans(transacted.getValueInstance(context));
            // The resolved integer acknowledge mode is turned into a JmsSessionMode before it is
            // stored on the step.
            jmsNode.setPublishSessionMode(JmsSessionMode.getJmsSessionMode(acknowledgeMode.getValueInstance(context)));
        }
        if (JmsAssetConstants.isConsumerActionType(context)) {
            jmsNode.setSubscribeWithTrans(this.transacted.getValueInstance(context));
            jmsNode.setSubscribeSessionMode(JmsSessionMode.getJmsSessionMode(acknowledgeMode.getValueInstance(context)));
        }
    }

    /**
     * Writes only values that differ from their defaults. Each value goes through
     * getPropertyOrValue, with this asset's registry prefix plus "." and the key, so it may be
     * stored as a property reference rather than a literal.
     */
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        super.writeToVseCarrier(context, carrier, config);

        String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
        ParameterList md = carrier.getMetaData();
        if (!acknowledgeMode.equalsDefault()) {
            md.setParameterValue(VSEPROP_ACKMODE,
                    AssetUtils.getPropertyOrValue(String.valueOf((Object) acknowledgeMode.getValueInstance(context)), prefix, VSEPROP_ACKMODE, config));
        }
        if (!transacted.equalsDefault()) {
            md.setParameterValue(VSEPROP_TRANSACTED,
                    AssetUtils.getPropertyOrValue(String.valueOf((Object) transacted.getValueInstance(context)), prefix, VSEPROP_TRANSACTED, config));
        }
    }

    /**
     * Returns false, with nothing changed, if the superclass cannot read the carrier. Otherwise
     * both keys are evaluated against the test execution and stored, even when writeToVseCarrier
     * left them out as defaults.
     */
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        if (!super.readFromVseCarrier(context, carrier, testExec)) {
            return false;
        }
        ParameterList md = carrier.getMetaData();
        acknowledgeMode.setValueInstance(AssetUtils.evaluateValue(testExec, md.get(VSEPROP_ACKMODE)));
        transacted.setValueInstance(AssetUtils.evaluateValue(testExec, md.get(VSEPROP_TRANSACTED)));
        return true;
    }

    /**
     * Every session asset returns the same shared policy instance.
     */
    public RuntimePolicy getRuntimePolicy() {
        return SESSION_RUNTIME_POLICY;
    }

    /**
     * Reuse depends on the async message source found above the current node and above the new
     * parent. If neither has one, the session is reused. If both have one, it is reused only when
     * the ids match. If only the new parent has one, the session is reused as it moves into async
     * mode. If only the current node has one, reuse is refused.
     */
    private static final RuntimePolicy SESSION_RUNTIME_POLICY = new RuntimePolicyAdapter() {
        public <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount, RuntimePolicy.AssetNode currentNode, RuntimePolicy.AssetNode newParent) {

            final RuntimePolicy.AssetNode existingAsyncParent = findAsyncParent(currentNode);
            final RuntimePolicy.AssetNode newAsyncParent = findAsyncParent(newParent);
            if (existingAsyncParent == null && newAsyncParent == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Allowing a JMS Session to be shared between neutral Assets: " + AssetUtils.getAssetName(context, asset));
                }
                return true;
            } else if (existingAsyncParent != null && newAsyncParent != null) {
                if (existingAsyncParent.getId() != newAsyncParent.getId()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Preventing a JMS Session from being shared between two different async listeners: " + AssetUtils.getAssetName(context, asset));
                    }
                    return false;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Allowing JMS Session to be shared inside the same async listener: " + AssetUtils.getAssetName(context, asset));
                    }
                    return true;
                }
            } else if (existingAsyncParent == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Converting a JMS Session to async mode: " + AssetUtils.getAssetName(context, asset));
                }
                return true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Preventing a JMS Session from being reused when it's in async mode: " + AssetUtils.getAssetName(context, asset));
                }
                return false;
            }
        }

        @Override
        public <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, RuntimePolicy.AssetNode currentNode, int maxActiveCount, long lastMaxIdleTime) {
            // A last idle time of 0 stays 0, and a session under an async parent also gets 0.
            // Every other case uses the adapter's default.
            if (lastMaxIdleTime == 0) {
                return 0;
            } else if (findAsyncParent(currentNode) != null) {
                return 0;
            } else {
                return super.getMaxIdleTime(context, asset, runtimeScope, instance, currentNode, maxActiveCount, lastMaxIdleTime);
            }
        }
    };

    /**
     * Searches depth-first through parents and returns the first node whose asset type is the
     * async message source type. The given node itself is checked first. A null node or a node
     * with no such ancestor yields null.
     */
    private static RuntimePolicy.AssetNode findAsyncParent(final RuntimePolicy.AssetNode node) {
        if (node == null) {
            return null;
        }
        if ("com.obvelor.lisa.messaging.asset.AsyncMessageSource".equals(node.getAsset().getType())) {
            return node;
        }
        for (RuntimePolicy.AssetNode parent : node.getParents()) {
            RuntimePolicy.AssetNode asyncParent = findAsyncParent(parent);
            if (asyncParent != null) {
                return asyncParent;
            }
        }
        return null;
    }

    /**
     * Adds the connection asset to the superclass comparison. The cast assumes super.equals has
     * already returned false for any object that is not a session asset.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        AbstractJmsSessionAsset<?> that = (AbstractJmsSessionAsset<?>) o;

        if (!connectionAsset.equals(that.connectionAsset)) return false;

        return true;
    }

    /**
     * Mixes the connection asset into the superclass hash with the usual 31 multiplier, matching
     * the fields equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + connectionAsset.hashCode();
        return result;
    }
}
