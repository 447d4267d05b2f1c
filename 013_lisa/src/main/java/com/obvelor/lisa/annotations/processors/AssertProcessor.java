/*
 * Annotation processor for Assertion types. It supplies the annotation name and a fresh
 * AssertionInfo, and TestAssetProcessor fills that info from each annotation value.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.AssertionInfo;

import javax.annotation.processing.SupportedAnnotationTypes;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.Assertion" })
@NonNls
public class AssertProcessor extends TestAssetProcessor<AssertionInfo> {

	// Derived from the class literal, so renaming Assertion keeps this name and the supported-type
	// string in step only if both are updated.
	private static final String TYPE_EXPLAIN_ANNOTATION = Assertion.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TYPE_EXPLAIN_ANNOTATION;
	}

	@Override
	protected AssertionInfo createInfo() {
		return new AssertionInfo();
	}

}
