/*
 * Handles the AssetClass annotation. AbstractClassProcessor.doProcess picks out round entries
 * whose qualified name equals getAnnotationClass. For each annotated element it creates a fresh
 * AssetClassInfo, sends every annotation member through populateInfo, and adds the result to the
 * extension persister. This class handles the search-order and usage members, and the TypeModel
 * processor above it handles the rest.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

/**
 * Processor for the {@link AssetClass} annotation
 */
@SupportedAnnotationTypes("com.obvelor.lisa.api.annotations.asset.AssetClass")
@NonNls
public class AssetClassProcessor extends AbstractTypeModelClassProcessor<AssetClassInfo> {
        /**
         * This name must equal the annotation's qualified name that doProcess compares against, or
         * AssetClass entries in the round are silently skipped.
         */
        private static final String ASSET_CLASS_ANNOTATION = AssetClass.class.getName();

        protected String getAnnotationClass() {
                return ASSET_CLASS_ANNOTATION;
        }

        /**
         * A new instance is made for each annotated element, so values from one class never carry
         * into another.
         */
        protected AssetClassInfo createInfo() {
                return new AssetClassInfo();
        }

        @Override
        protected void populateInfo(AssetClassInfo info, String key, AnnotationValue value) {
                switch (key) {
                case "searchThisAfter":
                        info.setSearchThisAfter(ProcessorUtils.getStringArray(value));
                        break;
                case "searchThisBefore":
                        info.setSearchThisBefore(ProcessorUtils.getStringArray(value));
                        break;
                case "usages":
                        // Converts the usage values into AssetClassUsage constants rather than
                        // keeping them as strings.
                        info.setUsages(ProcessorUtils.getEnumArray(value, AssetClassUsage.class));
                        break;
                // Keys shared with the other TypeModel annotations, and unknown keys, are passed
                // up to the parent class.
                default:
                        super.populateInfo(info, key, value);
                        break;
                }
        }
}
