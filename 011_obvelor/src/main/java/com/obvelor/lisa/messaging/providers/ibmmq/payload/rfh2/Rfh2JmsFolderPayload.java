/*
 * RFH2 "jms" folder payload with a predefined set of typed properties. A static template map is
 * filled with nine property templates when the class loads. Each new instance receives its own
 * cloneMetaData copy of that template through the base constructor. The base class then reads and
 * writes the folder through that copy under the fixed "jms" root tag.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * A RFH2 factory class Create sub folder that will be appended to the RFH2 header.
 * i.e. 
 * <jms> 
 *  <Dst>jms_map</Dst> 
 *  <Cid>jms_map</Cid> 
 * </jms>
 */
@PayloadClass(
        tag = Rfh2JmsFolderPayload.TAG,
        type = Rfh2UsrFolderPayload.TYPE,
        usages = {PayloadClassUsage.SELECT_SPECIFIC},
        categoryI18N  = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
        typeI18N      = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
        classI18N     = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.jms",
        descriptionI18N= "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.jms"
)
public class Rfh2JmsFolderPayload extends AbstractRfh2FolderPayload {
    
    // Root tag, also used as the registration tag.
    public static final String TAG = "jms";

    /**
     * Property container template, cloned for each instance
     */
    public static final Rfh2PropertyFolderMap SPEC_MAP_JMS = new Rfh2PropertyFolderMap(
            TAG_PROPS, 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.0"), 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.1"), 
            Spec.CATEGORY_BASIC);
    static {
        // Templates added here are what the map offers as known properties; each gets a name, two
        // localized strings and the basic category.
        SPEC_MAP_JMS.addTemplate(new SpecStringPayload("Dst", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.2"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.3"), Spec.CATEGORY_BASIC));
        // "Exp" is typed as a long, unlike the string-typed "Dst".
        SPEC_MAP_JMS.addTemplate(new SpecSimplePayload.LongSpec("Exp", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.4"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.5"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecStringPayload("Cid", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.6"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.7"), Spec.CATEGORY_BASIC));
        // "Dlv" and "Pri" are int-typed; "Tms" below is long-typed and "Seq" is int-typed.
        SPEC_MAP_JMS.addTemplate(new SpecSimplePayload.IntSpec("Dlv", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.8"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.9"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecSimplePayload.IntSpec("Pri", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.11"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecStringPayload("Rto", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.13"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecSimplePayload.LongSpec("Tms", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.14"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.15"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecStringPayload("Gid", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.17"), Spec.CATEGORY_BASIC));
        SPEC_MAP_JMS.addTemplate(new SpecSimplePayload.IntSpec("Seq", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload.str.19"), Spec.CATEGORY_BASIC));
    }
    
    // Every instance clones the template, so editing one payload's properties does not touch
    // SPEC_MAP_JMS or any other instance.
    public Rfh2JmsFolderPayload() {
        super(SPEC_MAP_JMS.cloneMetaData());
    }

    // A new instance gets its own template clone; copyTo then fills it from this payload.
    @Override
    public Payload<String> deepClone() {
        return copyTo(new Rfh2JmsFolderPayload());
    }

    // Fixed "jms", passed by the base class to the map when reading and writing.
    @Override
    public String getRootTag() {
        return TAG;
    }
}
