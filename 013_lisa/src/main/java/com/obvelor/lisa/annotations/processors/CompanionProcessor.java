/*
 * Annotation processor for Companion types. It supplies the annotation name and a fresh
 * CompanionInfo, and TestAssetProcessor fills that info from each annotation value.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.CompanionInfo;

import javax.annotation.processing.SupportedAnnotationTypes;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.Companion" })
@NonNls
public class CompanionProcessor extends TestAssetProcessor<CompanionInfo> {

	// Derived from the class literal; it must equal the string in SupportedAnnotationTypes above.
	private static final String TYPE_EXPLAIN_ANNOTATION = Companion.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TYPE_EXPLAIN_ANNOTATION;
	}

	@Override
	protected CompanionInfo createInfo() {
		return new CompanionInfo();
	}

}
