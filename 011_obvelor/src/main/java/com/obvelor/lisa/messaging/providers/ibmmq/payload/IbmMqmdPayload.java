package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * searchThisBefore makes autodetection try this payload before the generic bytes payload, so an
 * MQMD header is recognized before it is treated as plain bytes.
 */
@PayloadClass
        (
                tag = IbmMqmdPayload.TAG,
                type = "[B", //$NON-NLS-1$
                usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
                categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", //$NON-NLS-1$
                typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.bytes",
                classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqmd",
                descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqmd",
                searchThisBefore = "com.obvelor.lisa.asset.payload.generic.BytesPayload"
        )
public class IbmMqmdPayload extends AbstractIbmMqmdHeaderPayload<byte[]> {

    public static final String TAG = "Mqmd";

    /**
     * Create a new IBM MQ MQMD Payload
     */
    public IbmMqmdPayload() {

    }

    @Override
    public byte[] createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        // Each call serializes the current header fields into a new byte array.
        return writeToBytes(context, progress);
    }

    /**
     * Get the type of payload - can only be [B
     *
     * @return String the type name, "[B"
     */
    @Override
    public String getType() {
        return "[B";
    }

    /**
     * Returns a deep clone of this Payload
     *
     * @return Payload the cloned payload
     */
    @Override
    public Payload<byte[]> deepClone() {
        // A fresh instance is the copy target so copyTo fills all inherited header state.
        return copyTo(new IbmMqmdPayload());
    }
}
