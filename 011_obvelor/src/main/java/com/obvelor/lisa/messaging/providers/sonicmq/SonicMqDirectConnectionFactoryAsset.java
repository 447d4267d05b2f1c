/*
 * Concrete asset for the generic JMS connection factory. It registers under the
 * SonicMqDirectConnectionFactory tag, passes JmsDomain.ALL to its base class and inherits URL
 * building, reflective creation and test-node mapping.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.ConnectionFactory;

@AssetClass(
    tag = SonicMqDirectConnectionFactoryAsset.TAG,
    type = "javax.jms.ConnectionFactory",
    categoryI18N = ModuleSonicMq.KEY_PREFIX + "asset.category.sonicmq",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
    classI18N = ModuleSonicMq.KEY_PREFIX + "asset.class.connection.factory",
    descriptionI18N = ModuleSonicMq.KEY_PREFIX + "asset.desc.connection.factory"
    )
public class SonicMqDirectConnectionFactoryAsset extends AbstractSonicMqDirectConnectionFactoryAsset<ConnectionFactory> {
    @NonNls
    public static final String TAG = "SonicMqDirectConnectionFactory";
    
    public SonicMqDirectConnectionFactoryAsset() {
        super(JmsDomain.ALL);
    }
    
    @Override
    public Asset<ConnectionFactory> deepClone() {
        // copyTo is called on a new, empty instance, so the clone keeps this concrete class.
        return super.copyTo(new SonicMqDirectConnectionFactoryAsset());
    }
    
    @Override
    public String generateName(AssetContext ctx) {
        // The name is a resource message that takes the built broker URL as its argument, and that
        // URL is null when neither a URL nor a host is set.
        return ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqDirectConnectionFactoryAsset.str.0", buildBrokerUrl());
    }
	
}
