/*
 * Base for destination assets that depend on a session asset. It holds the session as a spec and
 * checks that the session's domain fits a topic or a queue. The session spec's equality compares
 * the connection behind a JmsSessionAsset rather than the session asset itself. Runtime open and
 * close for the destination do nothing.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import javax.jms.Destination;
import javax.jms.Session;

/**
 * Base class for JMS destinations that depend on a session asset. Two destinations are considered to use the same
 * session when their sessions share the same connection asset.
 */
public abstract class AbstractJmsSessionDestinationAsset extends AbstractJmsDestinationAsset implements RuntimeAsset<Destination> {
    @NonNls
    public static final String TYPE = "javax.jms.Destination";

    /**
     * Two session specs are equal when getEqualityAsset maps their values to equal assets. So two
     * JmsSessionAsset values with the same connection asset count as the same session, and other
     * assets are compared directly. Two null values are also equal, and the hash follows the same
     * mapping.
     */
    private static final SpecAsset<Session> ASSET_SPEC_SESSION = new SpecAsset<Session>(JmsAssetConstants.ASSET_SPEC_SESSION) {
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Asset<?> thisAsset = getEqualityAsset(getValue());
            final Asset<?> thatAsset = getEqualityAsset(((SpecAsset) o).getValue());
            return thisAsset != null ? thisAsset.equals(thatAsset) : thatAsset == null;
        }

        public int hashCode() {
            final Asset<?> thisAsset = getEqualityAsset(getValue());
            return thisAsset != null ? thisAsset.hashCode() : 0;
        }
    };

    static {
        // Runs at class initialization, so the description is set before any instance clones this
        // spec.
        ASSET_SPEC_SESSION.setDescription(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionDestinationAsset.str.2"));
    }

    protected final SpecAsset<Session> sessionAsset = ASSET_SPEC_SESSION.cloneMetaData();

    /**
     * COMMON is tried first; only if the session refuses it is the topic or queue domain tried,
     * chosen by isTopic. The exception, with a topic or queue message, is thrown only when the
     * session is domain aware and both calls return false. A session that is not domain aware
     * always passes.
     */
    protected void checkSessionDomain(final AssetContext context) throws LisaException {
        final boolean isTopic = isTopic();
        if (getSessionAsset() instanceof JmsDomainAwareAsset &&
                !((JmsDomainAwareAsset) getSessionAsset()).setRuntimeDomain(JmsDomain.COMMON) &&
                !((JmsDomainAwareAsset) getSessionAsset()).setRuntimeDomain(isTopic ? JmsDomain.PUB_SUB : JmsDomain.POINT_TO_POINT)) {
            if (isTopic) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.AbstractJmsOperation.str.0", AssetUtils.getAssetName(context, getSessionAsset()), AssetUtils.getAssetName(context, this)), null);
            } else {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.AbstractJmsOperation.str.1", AssetUtils.getAssetName(context, getSessionAsset()), AssetUtils.getAssetName(context, this)), null);
            }
        }
    }

    /**
     * Always reports the destination as open, and closeInstance releases nothing.
     */
    public boolean isInstanceOpen(final AssetContext context, final Destination instance, final ProgressCallback progress) throws LisaException {
        return true;
    }

    public void closeInstance(final AssetContext context, final Destination instance, final ProgressCallback progress) throws LisaException {
        // no op
    }

    public Asset<? extends Session> getSessionAsset() {
        return sessionAsset.getValue();
    }

    public void setSessionAsset(final Asset<? extends Session> sessionAsset) {
        this.sessionAsset.setValue(sessionAsset);
    }

    /**
     * Maps a JmsSessionAsset to its connection asset and returns any other asset, or null,
     * unchanged.
     */
    private static Asset<?> getEqualityAsset(Asset<?> sessionAsset) {
        return sessionAsset instanceof JmsSessionAsset ? ((JmsSessionAsset) sessionAsset).getConnectionAsset() : sessionAsset;
    }

    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }
}
