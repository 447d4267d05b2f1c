package com.obvelor.lisa.annotations.vse.processors;

import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;

/**
 * Maps the members shared by the VSE annotations onto the info object; anything it does not know
 * goes to AbstractClassProcessor.
 */
public abstract class VSEObjectProcessor<C extends VSEObjectInfo> extends AbstractClassProcessor<C> {

	@Override
	protected void populateInfo(C info, String key, AnnotationValue value) {
		switch (key) {
		case "moduleKey":
			info.setModuleKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "nameKey":
			info.setNameKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "descriptionKey":
			info.setDescriptionKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "id":
			info.setId(ProcessorUtils.cleanStringValue(value));
			break;
		default:
			super.populateInfo(info, key, value);
		}
	}

	protected static boolean getBoolean(AnnotationValue value) {
		return (Boolean) value.getValue();
	}

	/**
	 * The members (defaults included) of each annotation in an array-valued member such as
	 * {@code editors = {@TPHEditor(...), ...}}.
	 */
	protected List<Map<String, AnnotationValue>> getNestedAnnotations(AnnotationValue value) {
		List<Map<String, AnnotationValue>> result = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<? extends AnnotationValue> list = (List<? extends AnnotationValue>) value.getValue();
		for (AnnotationValue nested : list) {
			result.add(ProcessorUtils.getAnnotationValueObjects((AnnotationMirror) nested.getValue(), processingEnv));
		}
		return result;
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}
}
