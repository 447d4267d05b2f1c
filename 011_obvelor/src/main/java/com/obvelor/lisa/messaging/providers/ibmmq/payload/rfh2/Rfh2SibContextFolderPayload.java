/*
 * Payload for the RFH2 sib_context folder, holding a String value. The @PayloadClass annotation
 * registers it under the tag "sib_context" for specific selection, with captions taken from
 * resource keys. Everything else comes from Rfh2UsrFolderPayload; this class only reports TAG as
 * its root tag and clones into its own type.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;

/**
 * The payload associated with the RFH2 &lt;sib_context&gt; folder.
 * <p>Payload type is a string.
 * 
 */
@PayloadClass (
    tag = Rfh2SibContextFolderPayload.TAG,
    type = "java.lang.String",
    usages = {
        PayloadClassUsage.SELECT_SPECIFIC
    },
    categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
    classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.sibcontext",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.sibcontext"
)
public class Rfh2SibContextFolderPayload 
    extends Rfh2UsrFolderPayload
{
    /** folder name */
    public static final String TAG = "sib_context";
    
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
        // The copy target must be a new Rfh2SibContextFolderPayload rather than the parent type,
        // so the clone still answers getRootTag with "sib_context".
        return copyTo(new Rfh2SibContextFolderPayload());
    }

}
