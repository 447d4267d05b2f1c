/*
 * RFH2 folder payload whose root tag is typed in by the user instead of being fixed by the class.
 * It adds a required "Name" string field. getRootTag reads that field, so the folder name used for
 * reading and writing is whatever the field holds when the call is made.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

import java.util.ArrayList;
import java.util.List;

/**
 * A RFH2 with a generic folder containing properties
 */
@PayloadClass(
        tag = Rfh2CustomUsrFolderPayload.TAG,
        type = Rfh2UsrFolderPayload.TYPE,
        usages = {PayloadClassUsage.SELECT_SPECIFIC},
        categoryI18N  = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
        typeI18N      = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
        classI18N     = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.custom",
        descriptionI18N= "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.custom"
)
public class Rfh2CustomUsrFolderPayload extends Rfh2UsrFolderPayload {

    // Tag under which this payload class is registered in the annotation.
    @NonNls
    public static final String TAG = "custom";
    
    @NonNls
    public static final String TAG_NAME = "Name";
    
    // Shared template for the name field; each instance works on its own clone, never on this
    // object.
    private static final SpecPayload<String> FIELD_SPEC_NAME = new SpecStringPayload(
            TAG_NAME, 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2CustomUsrFolderPayload.str.0"),                 
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2CustomUsrFolderPayload.str.1"), 
            Spec.CATEGORY_BASIC);
    static {
        // Set once, when the class loads, so that every clone taken from the template requires a
        // value.
        FIELD_SPEC_NAME.setRequiresValue(true);
    }
    // Per-instance copy of the template, holding this payload's folder name.
    private final SpecPayload<String> name = FIELD_SPEC_NAME.cloneMetaData();

    public Rfh2CustomUsrFolderPayload() {
    }
    
    // Lists the name before the property map, so that order is the order of the spec parameters.
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        List<SpecParameter<?,?>> list = new ArrayList<>();
        list.add(name);
        list.add(propMap);
        return list;
    }
    
    // Returns the stored name as-is, so a change made through setRootTag applies to the next read
    // or write.
    @Override
    public String getRootTag() {
        return name.getValueInstance();
    }

    /**
     * Change the root tag
     * 
     * @param name the new root tag
     */
    public void setRootTag(String name) {
        this.name.setValueInstance(name);
    }
    
    // A fresh instance of this class is created so the clone has its own name field; it is passed
    // to the inherited copyTo, whose result is returned.
    @Override
    public Payload<String> deepClone() {
        return copyTo(new Rfh2CustomUsrFolderPayload());
    }
}
