package com.obvelor.lisa.annotations.vse.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DataHandling;
import com.obvelor.lisa.annotations.vse.TPH;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.annotations.vse.processors.persistence.TPHInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.util.Map;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

/**
 * Records each {@link TPH} class as a TPHInfo.
 */
@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.vse.TPH" })
@NonNls
public class TPHProcessor extends VSEObjectProcessor<TPHInfo> {

	private static final String TPH_ANNOTATION = TPH.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TPH_ANNOTATION;
	}

	@Override
	protected TPHInfo createInfo() {
		return new TPHInfo();
	}

	@Override
	protected void populateInfo(TPHInfo info, String key, AnnotationValue value) {
		switch (key) {
		case "dataNameKey":
			info.setDataNameKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "dataHandling":
			info.setDataHandling(ProcessorUtils.getEnum(DataHandling.class, value));
			break;
		case "allowsDuplicateSpecifics":
			info.setAllowsDuplicateSpecifics(getBoolean(value));
			break;
		case "supportsPcap":
			info.setSupportsPcap(getBoolean(value));
			break;
		case "editors":
			for (Map<String, AnnotationValue> editor : getNestedAnnotations(value)) {
				info.addEditor(ProcessorUtils.getEnum(TPHEditorType.class, editor.get("type")),
						ProcessorUtils.cleanStringValue(editor.get("fqcn")));
			}
			break;
		default:
			super.populateInfo(info, key, value);
		}
	}
}
