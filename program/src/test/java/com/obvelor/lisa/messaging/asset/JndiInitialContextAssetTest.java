package com.obvelor.lisa.messaging.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.util.ParameterList;

import org.junit.jupiter.api.Test;

/**
 * An extra environment property written to a step is looked up in the configuration
 * under the asset's prefix once.
 */
class JndiInitialContextAssetTest {

    @Test
    void anExtraPropertyIsKeyedUnderTheAssetPrefixOnce() throws Exception {
        AssetContext ctx = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        JndiInitialContextAsset asset = new JndiInitialContextAsset();
        asset.setContextFactory("org.example.Factory");
        asset.getParameters().setParameterValue("foo", "bar");
        JMSNode step = new JMSNode();
        ParameterList config = new ParameterList();

        asset.writeToTestNode(ctx, step, config, null);

        String key = ctx.getAssetName(asset) + ".foo";
        assertEquals("bar", config.get(key));
        assertEquals("{{" + key + "}}", step.getCustomConnectionProps().get("foo"));
    }

    @Test
    void theJndiTwinKeysAnExtraPropertyUnderItsPrefixOnce() throws Exception {
        AssetContext ctx = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        com.obvelor.lisa.jndi.asset.JndiInitialContextAsset asset = new com.obvelor.lisa.jndi.asset.JndiInitialContextAsset();
        asset.setContextFactory("org.example.Factory");
        asset.getCustomParameters().setValueInstance("foo", "bar");
        JMSNode step = new JMSNode();
        ParameterList config = new ParameterList();

        asset.writeToTestNode(ctx, step, config, null);

        String key = ctx.getAssetPrefixRegistry().getPrefix(ctx, asset) + ".foo";
        assertEquals("bar", config.get(key));
    }
}
