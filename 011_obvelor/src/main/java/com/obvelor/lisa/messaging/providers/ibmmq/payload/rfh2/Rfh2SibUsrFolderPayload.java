/*
 * Payload for the RFH2 sib_usr folder, holding a String value. @PayloadClass registers it under
 * the tag "sib_usr" for specific selection, with captions from resource keys. It reuses
 * Rfh2UsrFolderPayload and differs only in reporting TAG as its root tag and in cloning into its
 * own type.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;

/**
 * The payload associated with the RFH2 &lt;sib_usr&gt; folder.
 * 
 */
@PayloadClass (
    tag = Rfh2SibUsrFolderPayload.TAG,
    type = "java.lang.String",
    usages = {
        PayloadClassUsage.SELECT_SPECIFIC
    },
    categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
    classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.sibusr",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.sibusr"
)
public class Rfh2SibUsrFolderPayload 
    extends Rfh2UsrFolderPayload
{
    /** folder name */
    public static final String TAG = "sib_usr";
    
    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload#getRootTag()
     */
    /** {@inheritDoc} */
    @Override
    public String getRootTag() { return TAG; }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#deepClone()
     */
    /** {@inheritDoc} */
    @Override
    public Payload<String> deepClone() {
        // The new Rfh2SibUsrFolderPayload passed to copyTo fixes the clone's class, so the copy
        // keeps "sib_usr" as its root tag.
        return copyTo(new Rfh2SibUsrFolderPayload());
    }

}
