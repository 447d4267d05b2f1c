/*
 * Hidden queue-manager asset for reply-to use. It differs from IbmMqQueueManagerAsset only in its
 * tag, its declared type string and the fixed prefix replytoqm.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AssetContext;

/**
 * Hidden asset for ReplyTo
 */
@AssetClass(tag = IbmMqReplyToQueueManagerAsset.TAG, type = IbmMqReplyToQueueManagerAsset.TYPE,
    usages = {AssetClassUsage.HIDDEN}, categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
    typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.queue.manager",
    classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue.manager.replyto",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue.manager.replyto")
public class IbmMqReplyToQueueManagerAsset
    extends IbmMqQueueManagerAsset
{

    @NonNls
    public static final String TAG = "ReplyToQueueManager";

    // Type string given to the AssetClass annotation above.
    @NonNls
    public static final String TYPE = "com.ibm.mq.MQQueue";

    @Override
    public String getPrefix(AssetContext context)
    {
        // The prefix is fixed and does not depend on the context.
        return "replytoqm";
    }
}
