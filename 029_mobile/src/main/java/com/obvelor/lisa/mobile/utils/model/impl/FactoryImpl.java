/*
 * Base factory that turns an element into its external form, a JSON object string that json-lib
 * builds from the element's bean properties.
 */
package com.obvelor.lisa.mobile.utils.model.impl;

import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.Element;
import com.obvelor.lisa.mobile.utils.model.Factory;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertyFilter;

public abstract class FactoryImpl<T extends Element> implements Factory<T> {

    protected static final JsonConfig JSON_CONFIG_ELEMENT;
    /**
     * Returning true makes json-lib skip the property, so null values and empty strings are left
     * out of the JSON.
     */
    protected static final PropertyFilter JSON_PROPERTY_FILTER_EMPTY_VALUES = new PropertyFilter() {
        public boolean apply(Object source, String name, Object value) {
            if (value == null) {
                return true;
            }
            
            if (value instanceof String) {
                if (StringUtils.isEmpty((String) value)) {
                    return true;
                }
            }
            
            return false;
        }
    };

    static {
        JSON_CONFIG_ELEMENT = new JsonConfig();
        JSON_CONFIG_ELEMENT.setJsonPropertyFilter(JSON_PROPERTY_FILTER_EMPTY_VALUES);
    }
    
    public String toExternalForm(T element) {
        // A null element yields null rather than an empty JSON object.
        if (element == null) {
            return null;
        }
        
        return JSONObject.fromObject(element, JSON_CONFIG_ELEMENT).toString();
    }
}
