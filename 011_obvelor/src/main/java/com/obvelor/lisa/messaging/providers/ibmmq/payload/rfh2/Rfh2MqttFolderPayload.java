/*
 * Describes an RFH2 folder tagged "mqtt" as a string-typed payload with three properties: clientId
 * and msgid as strings and qos as an int. The static block builds SPEC_MAP_MQTT once at class
 * load. Each instance is seeded from it through cloneMetaData, getRootTag returns the tag, and
 * deepClone hands a fresh instance to the inherited copyTo.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

@PayloadClass(tag = Rfh2MqttFolderPayload.TAG, 
              type = "java.lang.String", 
              usages = PayloadClassUsage.SELECT_SPECIFIC,
              categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
              typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string", 
              classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.mqtt",
              descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.mqtt")
public class Rfh2MqttFolderPayload extends AbstractRfh2FolderPayload {

	public static final String TAG = "mqtt";
	
    public static final Rfh2PropertyFolderMap SPEC_MAP_MQTT;
    
    static {
        SPEC_MAP_MQTT = new Rfh2PropertyFolderMap("Props", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.0", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.1", new String[0]), 
        		Spec.CATEGORY_BASIC);
        
        SPEC_MAP_MQTT.addTemplate(new SpecStringPayload("clientId", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.153", new String[0]),
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.2", new String[0]), 
        		Spec.CATEGORY_BASIC));
        // qos uses the int spec, so its value is held as an integer rather than as free text.
        SPEC_MAP_MQTT.addTemplate(new SpecSimplePayload.IntSpec("qos", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.3", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.4", new String[0]), 
        		Spec.CATEGORY_BASIC));
        SPEC_MAP_MQTT.addTemplate(new SpecStringPayload("msgid", 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.38", new String[0]), 
        		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload.str.5", new String[0]), 
        		Spec.CATEGORY_BASIC));
    }

    public Rfh2MqttFolderPayload() {
        super(SPEC_MAP_MQTT.cloneMetaData());
    }

    @Override
	public String getRootTag() {
		return Rfh2MqttFolderPayload.TAG;
	}

    @Override
    public Payload<String> deepClone() {
        // The target is built as this subclass, so the copy reports the mqtt root tag.
        return copyTo(new Rfh2MqttFolderPayload());
    }
}
