/*
 * Reads the elements of a JndiProviderClass annotation into a JndiProviderClassInfo bean.
 * getAnnotationClass names the annotation and createInfo makes an empty bean. populateInfo sets
 * one bean property for each recognised element name and hands all other keys to the superclass.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset.jndi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiProviderClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

@SupportedAnnotationTypes("com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass")
@NonNls
public class JndiProviderClassProcessor extends AbstractClassProcessor<JndiProviderClassInfo> {

    private static final String JNDI_FACTORY_CLASS_ANNOTATION = JndiProviderClass.class.getName();


    @Override
    protected String getAnnotationClass(){
        return JNDI_FACTORY_CLASS_ANNOTATION;
    }

    @Override
    protected JndiProviderClassInfo createInfo(){
        return new JndiProviderClassInfo();
    }

    @Override
    protected void populateInfo(JndiProviderClassInfo info, String key, AnnotationValue value){
        switch (key){
            case "jndiFactories":
                info.setJndiFactories(ProcessorUtils.getStringArray(value));
                break;
            // The element names end in I18N while the setters end in I18n; the case labels must
            // keep the element spelling or the value goes to the default branch.
            case "nameI18N":
                info.setNameI18n(ProcessorUtils.cleanStringValue(value));
                break;
            case "shortNameI18N":
                info.setShortNameI18n(ProcessorUtils.cleanStringValue(value));
                break;
            case "descriptionI18N":
                info.setDescriptionI18n(ProcessorUtils.cleanStringValue(value));
                break;
            case "internal":
                // For a boolean annotation element, AnnotationValue.getValue returns a Boolean, so
                // this cast holds; an element of any other type would throw ClassCastException
                // here.
                info.setInternal((Boolean)value.getValue());
                break;
            default:
                super.populateInfo(info, key, value);
        }
    }
}
