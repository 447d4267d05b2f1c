/*
 * Reads the elements of an OperationClass annotation into an OperationClassInfo bean. It builds on
 * AbstractTypeModelClassProcessor rather than AbstractClassProcessor. getAnnotationClass and
 * createInfo give the annotation name and an empty bean, and populateInfo fills it per element
 * name. Plugin types, list ordering and usages are set here, and every other key is left to the
 * superclass.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractTypeModelClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation.OperationClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

@SupportedAnnotationTypes("com.obvelor.lisa.api.annotations.asset.operation.OperationClass")
@NonNls
public class OperationClassProcessor extends AbstractTypeModelClassProcessor<OperationClassInfo> {

    private static final String OPERATION_CLASS_ANNOTATION = OperationClass.class.getName();


    @Override
    protected String getAnnotationClass(){
        return OPERATION_CLASS_ANNOTATION;
    }

    @Override
    protected OperationClassInfo createInfo(){
        return new OperationClassInfo();
    }

    @Override
    protected void populateInfo(OperationClassInfo info, String key, AnnotationValue value){
        switch (key){
            case "pluginTypes":
                // Each key uses the helper suited to its element: getClassStringArray for
                // pluginTypes, getStringArray for the two ordering lists and getEnumArray for
                // usages.
                info.setPluginTypes(ProcessorUtils.getClassStringArray(value));
                break;
            case "listThisAfter":
                info.setListThisAfter(ProcessorUtils.getStringArray(value));
                break;
            case "listThisBefore":
                info.setListThisBefore(ProcessorUtils.getStringArray(value));
                break;
            case "usages":
                // OperationClassUsage.class tells getEnumArray which enum type the usages values
                // belong to.
                info.setUsages(ProcessorUtils.getEnumArray(value, OperationClassUsage.class));
                break;
            default:
                // Keys not named above, including any that AbstractTypeModelClassProcessor
                // handles, are passed up unchanged.
                super.populateInfo(info, key, value);
        }
    }

}
