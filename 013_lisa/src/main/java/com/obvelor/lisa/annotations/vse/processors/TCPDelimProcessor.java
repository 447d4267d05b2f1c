package com.obvelor.lisa.annotations.vse.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.annotations.vse.processors.persistence.TCPDelimInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationValue;

/**
 * Records each {@link TCPDelim} class as a TCPDelimInfo.
 */
@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.vse.TCPDelim" })
@NonNls
public class TCPDelimProcessor extends VSEObjectProcessor<TCPDelimInfo> {

	private static final String TCP_DELIM_ANNOTATION = TCPDelim.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TCP_DELIM_ANNOTATION;
	}

	@Override
	protected TCPDelimInfo createInfo() {
		return new TCPDelimInfo();
	}

	@Override
	protected void populateInfo(TCPDelimInfo info, String key, AnnotationValue value) {
		switch (key) {
		case "forRequests":
			info.setForRequests(getBoolean(value));
			break;
		case "forResponses":
			info.setForResponses(getBoolean(value));
			break;
		case "payloadsAreText":
			info.setPayloadsAreText(getBoolean(value));
			break;
		case "configLabelKey":
			info.setConfigLabelKey(ProcessorUtils.cleanStringValue(value));
			break;
		default:
			super.populateInfo(info, key, value);
		}
	}
}
