package com.obvelor.lisa.annotations.vse.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHEditorType;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.util.Map;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

/**
 * Records each {@link DPH} class as a DPHInfo.
 */
@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.vse.DPH" })
@NonNls
public class DPHProcessor extends VSEObjectProcessor<DPHInfo> {

	private static final String DPH_ANNOTATION = DPH.class.getName();

	@Override
	protected String getAnnotationClass() {
		return DPH_ANNOTATION;
	}

	@Override
	protected DPHInfo createInfo() {
		return new DPHInfo();
	}

	@Override
	protected void populateInfo(DPHInfo info, String key, AnnotationValue value) {
		switch (key) {
		case "forRequests":
			info.setForRequests(getBoolean(value));
			break;
		case "forResponses":
			info.setForResponses(getBoolean(value));
			break;
		case "forTransientResponses":
			info.setForTransientResponses(getBoolean(value));
			break;
		case "detectedWeight":
			info.setDetectedWeight((Integer) value.getValue());
			break;
		case "detectors":
			for (Map<String, AnnotationValue> detector : getNestedAnnotations(value)) {
				info.addDetector(ProcessorUtils.cleanStringValue(detector.get("value")));
			}
			break;
		case "editors":
			for (Map<String, AnnotationValue> editor : getNestedAnnotations(value)) {
				info.addEditor(ProcessorUtils.getEnum(DPHEditorType.class, editor.get("type")),
						ProcessorUtils.cleanStringValue(editor.get("fqcn")));
			}
			break;
		default:
			super.populateInfo(info, key, value);
		}
	}
}
