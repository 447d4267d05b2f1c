/*
 * Base for processors of test asset annotations such as Assertion, Companion, DataSet, Filter and
 * Step. AbstractClassProcessor calls populateInfo with each annotation element's name and value so
 * the values are copied into the info that a subclass creates. Subclasses supply the annotation
 * name and the info instance and may add cases before delegating here.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.internal.api.annotations.processors.asset.AbstractClassProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationValue;

public abstract class TestAssetProcessor<C extends TestObjectInfo> extends AbstractClassProcessor<C> {

	@Override
	protected void populateInfo(C info, String key, AnnotationValue value) {

		// Strings are passed through cleanStringValue, status is converted to TestObjectStatus,
		// and category becomes a string array.
		switch (key) {
		case "nameKey":
			info.setNameKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "descriptionKey":
			info.setDescriptionKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "moduleKey":
			info.setModuleKey(ProcessorUtils.cleanStringValue(value));
			break;
		case "status":
			info.setStatus(ProcessorUtils.getEnum(TestObjectStatus.class, value));
			break;
		case "category":
			info.setCategory(ProcessorUtils.getStringArray(value));
			break;
		case "editor":
			info.setEditor(ProcessorUtils.cleanStringValue(value));
			break;
		case "controller":
			info.setController(ProcessorUtils.cleanStringValue(value));
			break;
		// Element names not listed here, including any a subclass does not handle, go to
		// AbstractClassProcessor's handling.
		default:
			super.populateInfo(info, key, value);
		}

	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}
}
