/*
 * RFH2 folder payload that always uses the fixed root tag "ibm". It overrides only the tag and
 * cloning.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;

/**
 * A RFH2 factory class Create sub folder that will be appended to the RFH2 header.
 */
@PayloadClass(
        tag = Rfh2IbmFolderPayload.TAG,
        type = Rfh2UsrFolderPayload.TYPE,
        usages = {PayloadClassUsage.SELECT_SPECIFIC},
        categoryI18N  = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
        typeI18N      = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
        classI18N     = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.ibm",
        descriptionI18N= "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.ibm"
)
public class Rfh2IbmFolderPayload extends Rfh2UsrFolderPayload {
    
    // Root tag, also the registration tag in the annotation.
    public static final String TAG = "ibm";
    
    public Rfh2IbmFolderPayload() {
    }

    // Constant, so the tag never depends on instance state.
    @Override
    public String getRootTag() {
        return TAG;
    }
    
   // Creates this concrete class so the clone keeps the "ibm" tag, then returns what copyTo gives
   // back.
   @Override
    public Payload<String> deepClone() {
        return copyTo(new Rfh2IbmFolderPayload());
    }
}
