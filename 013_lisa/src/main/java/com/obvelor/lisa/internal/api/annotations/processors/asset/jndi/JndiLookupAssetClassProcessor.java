/*
 * Reads the elements of a JndiLookupAssetClass annotation into a JndiLookupAssetClassInfo bean.
 * getAnnotationClass names the annotation and createInfo makes an empty bean. populateInfo then
 * fills that bean one element at a time, keyed by the element name.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset.jndi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiLookupAssetClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

@SupportedAnnotationTypes("com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass")
@NonNls
public class JndiLookupAssetClassProcessor extends AbstractClassProcessor<JndiLookupAssetClassInfo> {

    private static final String JNDI_LOOKUP_ASSET_CLASS_ANNOTATION = JndiLookupAssetClass.class.getName();


    @Override
    protected String getAnnotationClass(){
        return JNDI_LOOKUP_ASSET_CLASS_ANNOTATION;
    }

    @Override
    protected JndiLookupAssetClassInfo createInfo(){
        return new JndiLookupAssetClassInfo();
    }

    @Override
    protected void populateInfo(JndiLookupAssetClassInfo info, String key, AnnotationValue value){
        // Keys must match element names exactly, case included. Any key not listed goes to the
        // superclass, so elements this class doesn't handle still reach the base handling.
        switch (key){
            case "lookupBaseClass":
                // lookupBaseClass holds a single string, while both search-order keys below hold
                // arrays, so they use different ProcessorUtils helpers.
                info.setLookupBaseClass(ProcessorUtils.cleanStringValue(value));
                break;
            case "searchThisAfter":
                info.setSearchThisAfter(ProcessorUtils.getStringArray(value));
                break;
            case "searchThisBefore":
                info.setSearchThisBefore(ProcessorUtils.getStringArray(value));
                break;
            default:
                super.populateInfo(info, key, value);
        }
    }

}
