/*
 * Describes an operation class: its plugin type names, two string arrays and an array of usages,
 * plus the tag, type and i18n data kept by TypeModelClassInfo. It is filled either from another
 * instance, copying each array, or by reading the OperationClass annotation off a loaded class
 * through reflection. Equality and hashing defer to the superclass.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;

import java.util.Arrays;

public class OperationClassInfo extends TypeModelClassInfo {

    private String[] pluginTypes;
    private String[] listThisAfter;
    private String[] listThisBefore;
    private OperationClassUsage[] usages;

    public OperationClassInfo() {
    }

    public OperationClassInfo(OperationClassInfo other) {
        super(other);
        // These are shallow copies: the copy gets new arrays, but their elements are the same
        // objects as in the source.
        pluginTypes = other.pluginTypes == null ? null : Arrays.copyOf(other.pluginTypes, other.pluginTypes.length);
        listThisAfter = other.listThisAfter == null ? null : Arrays.copyOf(other.listThisAfter, other.listThisAfter.length);
        listThisBefore = other.listThisBefore == null ? null : Arrays.copyOf(other.listThisBefore, other.listThisBefore.length);
        usages = other.usages == null ? null : Arrays.copyOf(other.usages, other.usages.length);
    }

    public OperationClassInfo(Class<?> operationClass) {
        setAnnotatedClass(operationClass.getName());
        // getAnnotation returns null when the class lacks OperationClass, and then oc.tag() below
        // throws a NullPointerException, so the class passed in must carry the annotation.
        OperationClass oc = operationClass.getAnnotation(OperationClass.class);
        setTag(oc.tag());
        setType(oc.type());
        // Plugin types are stored as class names; for example, a pluginTypes entry String.class
        // becomes "java.lang.String".
        String[] pluginTypeStrings = new String[oc.pluginTypes().length];
        for (int i = 0; i < pluginTypeStrings.length; i++) {
            pluginTypeStrings[i] = oc.pluginTypes()[i].getName();
        }
        setPluginTypes(pluginTypeStrings);
        // Unlike the plugin types, these arrays are stored exactly as the annotation returns them.
        setListThisAfter(oc.listThisAfter());
        setListThisBefore(oc.listThisBefore());
        setClassI18N(oc.classI18N());
        setDescriptionI18N(oc.descriptionI18N());
        setTypeI18N(oc.typeI18N());
        setCategoryI18N(oc.categoryI18N());
        setUsages(oc.usages());
    }

    public String[] getPluginTypes() {
        return pluginTypes;
    }

    public void setPluginTypes(String[] pluginTypes) {
        this.pluginTypes = pluginTypes;
    }

    public String[] getListThisAfter() {
        return listThisAfter;
    }

    public void setListThisAfter(String[] listThisAfter) {
        this.listThisAfter = listThisAfter;
    }

    public String[] getListThisBefore() {
        return listThisBefore;
    }

    public void setListThisBefore(String[] listThisBefore) {
        this.listThisBefore = listThisBefore;
    }

    public OperationClassUsage[] getUsages() {
        return usages;
    }

    public void setUsages(OperationClassUsage[] usages) {
        this.usages = usages;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
