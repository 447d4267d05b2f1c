/*
 * Defines a JMS Connection asset that is created from a connection factory asset and supports
 * JmsDomain.ALL. deepClone copies this asset's state onto a fresh instance through copyTo.
 * autoConfigure takes its factory from the first asset parameter, matching the single
 * ConnectionFactory parameter type declared in the annotation.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

/**
 * JMS Connection created from a connection factory asset.
 *
 */
@AssetClass(tag = JmsConnectionFromFactoryAsset.TAG, type = "javax.jms.Connection", categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection", classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.connection.from.factory", descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.connection.from.factory")
@AutoConfigurableAssetClass(parameterTypes = "javax.jms.ConnectionFactory")
public class JmsConnectionFromFactoryAsset extends AbstractJmsConnectionFromFactoryAsset<Connection> implements AutoConfigurableAsset<Connection> {
    @NonNls
    public static final String TAG = "ConnectionFromFactory";

    public JmsConnectionFromFactoryAsset() {
        super(JmsDomain.ALL);
    }

    public Asset<Connection> deepClone() {
        return super.copyTo(new JmsConnectionFromFactoryAsset());
    }

    /**
     * Uses element 0 without a type check and always returns true. An empty parameter list throws
     * IndexOutOfBoundsException.
     */
    public boolean autoConfigure(AssetContext context, List<Asset<?>> assetParameters) throws LisaException {
        setConnectionFactoryAsset((Asset<? extends ConnectionFactory>) assetParameters.get(0));
        return true;
    }
}
