/*
 * Annotation processor for Filter types. It supplies the annotation name and a fresh FilterInfo,
 * and TestAssetProcessor fills that info from each annotation value.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;

import javax.annotation.processing.SupportedAnnotationTypes;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.Filter" })
@NonNls
public class FilterProcessor extends TestAssetProcessor<FilterInfo> {

	// Derived from the class literal; it must equal the string in SupportedAnnotationTypes above.
	private static final String TYPE_EXPLAIN_ANNOTATION = Filter.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TYPE_EXPLAIN_ANNOTATION;
	}

	@Override
	protected FilterInfo createInfo() {
		return new FilterInfo();
	}

}
