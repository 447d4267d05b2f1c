/*
 * RFH2 "mcd" folder payload with four predefined string properties. A static template map is
 * filled when the class loads. Each instance passes its own cloneMetaData copy of that template to
 * the base class, which reads and writes the folder under the fixed "mcd" root tag.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * A factory class to create a RFH2 header Create sub folder that will be appended to the RFH2 header.
 * i.e. 
 * <mcd> 
 *  <Msd>jms_map</Msd> 
 * </mcd>
 */
@PayloadClass(
        tag = Rfh2McdFolderPayload.TAG,
        type = Rfh2UsrFolderPayload.TYPE,
        usages = {PayloadClassUsage.SELECT_SPECIFIC},
        categoryI18N  = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
        typeI18N      = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
        classI18N     = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.mcd",
        descriptionI18N= "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.mcd"
)
public class Rfh2McdFolderPayload extends AbstractRfh2FolderPayload {
    
    // Root tag, also the registration tag.
    public static final String TAG = "mcd";

    /**
     * Property container template, cloned for each instance
     */
    public static final Rfh2PropertyFolderMap SPEC_MAP_MCD = new Rfh2PropertyFolderMap(
            TAG_PROPS, 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.0"), 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.1"), 
            Spec.CATEGORY_BASIC);
    static {
        // All four templates (Msd, Set, Type, Fmt) are string-typed and in the basic category.
        SPEC_MAP_MCD.addTemplate(new SpecStringPayload("Msd", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.2"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.3"), Spec.CATEGORY_BASIC));
        SPEC_MAP_MCD.addTemplate(new SpecStringPayload("Set", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.4"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.5"), Spec.CATEGORY_BASIC));
        SPEC_MAP_MCD.addTemplate(new SpecStringPayload("Type", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.6"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.7"), Spec.CATEGORY_BASIC));
        SPEC_MAP_MCD.addTemplate(new SpecStringPayload("Fmt", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.8"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload.str.9"), Spec.CATEGORY_BASIC));
    }
    
    
    // Cloning the template per instance keeps edits local to this payload.
    public Rfh2McdFolderPayload() {
        super(SPEC_MAP_MCD.cloneMetaData());
    }

    // Creates a new instance with its own template clone before handing it to copyTo.
    @Override
    public Payload<String> deepClone() {
        return copyTo(new Rfh2McdFolderPayload());
    }

    // Fixed tag, independent of any property values.
    @Override
    public String getRootTag() {
        return TAG;
    }
}
