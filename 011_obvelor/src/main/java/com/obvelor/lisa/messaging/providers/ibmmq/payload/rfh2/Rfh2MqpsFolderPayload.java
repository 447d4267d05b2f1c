/*
 * Describes an RFH2 folder tagged "mqps" as a string-typed payload built from a shared property
 * template map. The static block registers its templates once at class load and mixes string,
 * boolean and long property kinds, so each template decides how its value is typed in the folder.
 * The constructor seeds each instance from SPEC_MAP_MQPS through cloneMetaData, getRootTag reports
 * the tag, and deepClone makes a new instance and passes it to the inherited copyTo.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

@PayloadClass(tag = Rfh2MqpsFolderPayload.TAG, 
              type = "java.lang.String",
              usages = PayloadClassUsage.SELECT_SPECIFIC,
              categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
              typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string", 
              classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.mqps",
              descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.mqps")
public class Rfh2MqpsFolderPayload extends AbstractRfh2FolderPayload {

	public static final String TAG = "mqps";
	
    /**
     * This is assigned only in the static block below. The reference is final, but the map's
     * contents are still set by the addTemplate calls that follow the assignment.
     */
    public static final Rfh2PropertyFolderMap SPEC_MAP_MQPS;
    
    static {
        SPEC_MAP_MQPS = new Rfh2PropertyFolderMap("Props", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.0", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.1", new String[0]), 
        		Spec.CATEGORY_BASIC);
        
        
        // Top and Sud are free-text string properties.
        SPEC_MAP_MQPS.addTemplate(new SpecStringPayload("Top", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.2", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.3", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        SPEC_MAP_MQPS.addTemplate(new SpecStringPayload("Sud", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.4", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.5", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        
        // Ret uses the boolean spec, so its value is handled as a true/false flag rather than as
        // text.
        SPEC_MAP_MQPS.addTemplate(new SpecSimplePayload.BooleanSpec("Ret", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.6", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.7", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        
        // Pub and Pbl are typed as long values rather than strings.
        SPEC_MAP_MQPS.addTemplate(new SpecSimplePayload.LongSpec("Pub", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.8", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.9", new String[0]), 
        		Spec.CATEGORY_BASIC));
        SPEC_MAP_MQPS.addTemplate(new SpecSimplePayload.LongSpec("Pbl", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.10", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.11", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        // Pts sits between the long-valued entries but is a string property.
        SPEC_MAP_MQPS.addTemplate(new SpecStringPayload("Pts", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.12", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.13", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        SPEC_MAP_MQPS.addTemplate(new SpecSimplePayload.LongSpec("Pbl", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.14", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.15", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        // Sid is a plain string property; Pfmt below is another long.
        SPEC_MAP_MQPS.addTemplate(new SpecStringPayload("Sid", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.16", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.17", new String[0]), 
        		Spec.CATEGORY_BASIC));
        
        SPEC_MAP_MQPS.addTemplate(new SpecSimplePayload.LongSpec("Pfmt", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.18", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload.str.19", new String[0]), 
        		Spec.CATEGORY_BASIC));
    }

    public Rfh2MqpsFolderPayload() {
        // This runs only after the static block has finished, so the template list read here is
        // already complete.
        super(SPEC_MAP_MQPS.cloneMetaData());
    }

    @Override
	public String getRootTag() {
		return Rfh2MqpsFolderPayload.TAG;
	}

    @Override
    public Payload<String> deepClone() {
        // A new Rfh2MqpsFolderPayload is used as the target, so the copy keeps this subclass and
        // its tag.
        return copyTo(new Rfh2MqpsFolderPayload());
    }
}
