package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.SimpleFileFilter;

/**
 * What differs between the kinds of test case document: the document tag, the file extension
 * and the icon of the editor tab.
 */
public class TestCaseTypeData {

	/** The kinds of test case document. */
	public enum Type {
		/** a test case (.tst) */
		TEST_CASE,
		/** a virtual service model (.vsm) */
		VS_MODEL
	}

	private static final TestCaseTypeData TEST_CASE_DATA =
		new TestCaseTypeData(Type.TEST_CASE, TestCase.TEST_CASE_TAG, "tst", "icon.tctree.testcase");
	private static final TestCaseTypeData VS_MODEL_DATA =
		new TestCaseTypeData(Type.VS_MODEL, TestCase.VS_MODEL_TAG, "vsm", "icon.tctree.vsmodel");

	private final Type type;
	private final String docTag;
	private final String extension;
	private final String iconProp;

	private TestCaseTypeData(Type type, String docTag, String extension, String iconProp) {
		this.type = type;
		this.docTag = docTag;
		this.extension = extension;
		this.iconProp = iconProp;
	}

	/** The data of a kind (TEST_CASE for null). */
	public static TestCaseTypeData getTestCaseTypeData(Type type) {
		return type == Type.VS_MODEL ? VS_MODEL_DATA : TEST_CASE_DATA;
	}

	/** The kind whose document element has this tag (TEST_CASE when none matches). */
	public static Type getTestCaseTypeForXMLDocTag(String tag) {
		return VS_MODEL_DATA.docTag.equals(tag) ? Type.VS_MODEL : Type.TEST_CASE;
	}

	/** A file filter for the documents of a kind. */
	public static SimpleFileFilter getFileFilterForType(Type type) {
		TestCaseTypeData d = getTestCaseTypeData(type);
		return new SimpleFileFilter(new String[] {d.extension}, d.docTag + " (*." + d.extension + ")");
	}

	public Type getType() {
		return type;
	}

	/** Tag of the document element. */
	public String getDocTag() {
		return docTag;
	}

	/** File extension, without the dot. */
	public String getExtension() {
		return extension;
	}

	/** Resource key of the editor tab icon. */
	public String getIconProp() {
		return iconProp;
	}
}
