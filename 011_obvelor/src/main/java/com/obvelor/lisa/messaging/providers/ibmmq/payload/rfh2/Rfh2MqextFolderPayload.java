/*
 * Describes an RFH2 folder tagged "mqext" as a string-typed payload whose editable properties come
 * from one shared template map. The static block fills SPEC_MAP_MQEXT with two string properties
 * when the class loads, so the map is complete before any constructor reads it. Each new instance
 * takes its metadata from cloneMetaData on that map, and deepClone builds a fresh instance and
 * hands it to the inherited copyTo.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

@PayloadClass(tag = Rfh2MqextFolderPayload.TAG, 
              type = "java.lang.String", 
              usages = PayloadClassUsage.SELECT_SPECIFIC,
              categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
              typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string", 
              classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.mqext", 
              descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.mqext")
public class Rfh2MqextFolderPayload extends AbstractRfh2FolderPayload {

	public static final String TAG = "mqext";
	
    public static final Rfh2PropertyFolderMap SPEC_MAP_MQEXT;
    
    static {
        // The map itself is named "Props". Each label and description is looked up from
        // ModuleIbmMq resources by key, with an empty argument array.
        SPEC_MAP_MQEXT = new Rfh2PropertyFolderMap("Props", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.0", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.1", new String[0]), 
        		Spec.CATEGORY_BASIC);
        
        // Arm and Wrm are both plain string properties in the basic category.
        SPEC_MAP_MQEXT.addTemplate(new SpecStringPayload("Arm", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.2", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.3", new String[0]), 
        		Spec.CATEGORY_BASIC));
        SPEC_MAP_MQEXT.addTemplate(new SpecStringPayload("Wrm", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.4", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload.str.5", new String[0]), 
        		Spec.CATEGORY_BASIC));
    }

    public Rfh2MqextFolderPayload() {
        super(SPEC_MAP_MQEXT.cloneMetaData());
    }

    @Override
	public String getRootTag() {
		return Rfh2MqextFolderPayload.TAG;
	}

    @Override
    public Payload<String> deepClone() {
        return copyTo(new Rfh2MqextFolderPayload());
    }
}
