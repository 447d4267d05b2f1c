/*
 * Processor for Step types. It extends the shared TestAssetProcessor field mapping with the two
 * icon elements only Step declares.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.Step" })
@NonNls
public class StepProcessor extends TestAssetProcessor<StepInfo> {

	private static final String TYPE_EXPLAIN_ANNOTATION = Step.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TYPE_EXPLAIN_ANNOTATION;
	}

	@Override
	protected StepInfo createInfo() {
		return new StepInfo();
	}

	@Override
	protected void populateInfo(StepInfo info, String key, AnnotationValue value) {
		// Icon values are cleaned strings; every other element name falls through to the shared
		// mapping in TestAssetProcessor.
		switch (key) {
		case "iconLarge":
			info.setIconLarge(ProcessorUtils.cleanStringValue(value));
			break;
		case "iconSmall":
			info.setIconSmall(ProcessorUtils.cleanStringValue(value));
			break;
		default:
			super.populateInfo(info, key, value);
		}

	}

}
