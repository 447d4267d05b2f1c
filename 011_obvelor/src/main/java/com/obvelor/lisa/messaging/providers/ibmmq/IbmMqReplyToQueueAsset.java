/*
 * Hidden reply-to variant of the queue asset. It keeps IbmMqQueueAsset's writing and queue-opening
 * behaviour, but reports the fixed prefix replyto and refuses to be filled in from test steps or
 * virtual-service carriers.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

/**
 * Hidden asset for ReplyTo
 */
@AssetClass(tag = IbmMqReplyToQueueAsset.TAG, type = IbmMqQueueAsset.TYPE, usages = {AssetClassUsage.HIDDEN}, categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq", typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.queue", classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue.replyto", descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue.replyto")
public class IbmMqReplyToQueueAsset
    extends IbmMqQueueAsset
{

    @NonNls
    public static final String TAG = "MQReplyToQueue";

    @Override
    public Asset<MQQueue> deepClone()
    {
        // Creating this subclass keeps the copy's type, which the getClass check in the inherited
        // equals relies on.
        return copyTo(new IbmMqReplyToQueueAsset());
    }

    @Override
    public String getPrefix(AssetContext context)
    {
        // The prefix is fixed and ignores the context.
        return "replyto";
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec)
    {
        // Always false, so this asset is never populated from a test node.
        return false;
    }

    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec)
    {
        // Always false, so carriers never populate this asset either.
        return false; 
    }

}
