/*
 * Reads the elements of a PayloadClass annotation into a PayloadClassInfo bean, built on
 * AbstractTypeModelClassProcessor. getAnnotationClass names the annotation and createInfo makes an
 * empty bean. populateInfo sets the search-order arrays and the usages, and passes every other key
 * to the superclass.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractTypeModelClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

@SupportedAnnotationTypes("com.obvelor.lisa.api.annotations.asset.payload.PayloadClass")
@NonNls
public class PayloadClassProcessor extends AbstractTypeModelClassProcessor<PayloadClassInfo> {

    private static final String PAYLOAD_CLASS_ANNOTATION = PayloadClass.class.getName();


    @Override
    protected String getAnnotationClass(){
        return PAYLOAD_CLASS_ANNOTATION;
    }

    @Override
    protected PayloadClassInfo createInfo(){
        return new PayloadClassInfo();
    }

    @Override
    protected void populateInfo(PayloadClassInfo info, String key, AnnotationValue value){
        switch (key){
            // Both search-order keys are string arrays and are read the same way; they differ only
            // in which setter receives the array.
            case "searchThisAfter":
                info.setSearchThisAfter(ProcessorUtils.getStringArray(value));
                break;
            case "searchThisBefore":
                info.setSearchThisBefore(ProcessorUtils.getStringArray(value));
                break;
            case "usages":
                // PayloadClassUsage.class gives getEnumArray the enum type for the usages values.
                info.setUsages(ProcessorUtils.getEnumArray(value, PayloadClassUsage.class));
                break;
            default:
                super.populateInfo(info, key, value);
        }
    }

}
