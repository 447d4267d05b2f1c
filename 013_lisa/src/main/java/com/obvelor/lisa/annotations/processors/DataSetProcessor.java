/*
 * Annotation processor for DataSet types. It supplies the annotation name and a fresh DataSetInfo,
 * and TestAssetProcessor fills that info from each annotation value.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;

import javax.annotation.processing.SupportedAnnotationTypes;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.DataSet" })
@NonNls
public class DataSetProcessor extends TestAssetProcessor<DataSetInfo> {

	// Derived from the class literal; it must equal the string in SupportedAnnotationTypes above.
	private static final String TYPE_EXPLAIN_ANNOTATION = DataSet.class.getName();

	@Override
	protected String getAnnotationClass() {
		return TYPE_EXPLAIN_ANNOTATION;
	}

	@Override
	protected DataSetInfo createInfo() {
		return new DataSetInfo();
	}

}
