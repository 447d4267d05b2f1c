/*
 * Payload for the RFH2 sib folder, holding a String value. @PayloadClass registers it under the
 * tag "sib" for specific selection, with its captions read from resource keys. Behaviour is
 * inherited from Rfh2UsrFolderPayload, apart from reporting TAG as the root tag and cloning into
 * this class.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;

/**
 * The payload associated with the RFH2 &lt;sib&gt; folder.
 * 
 */
@PayloadClass (
    tag = Rfh2SibFolderPayload.TAG,
    type = "java.lang.String",
    usages = {
        PayloadClassUsage.SELECT_SPECIFIC
    },
    categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
    classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.sib",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.sib"
)
public class Rfh2SibFolderPayload 
    extends Rfh2UsrFolderPayload
{
    /** folder name */
    public static final String TAG = "sib";
    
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
        // Copying into a fresh Rfh2SibFolderPayload keeps the clone's getRootTag at "sib"; a
        // parent-type target would report the parent's root tag instead.
        return copyTo(new Rfh2SibFolderPayload());
    }

}
