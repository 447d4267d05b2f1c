/*
 * Wraps a collection of test responses for serialization. The constructor sets no schema
 * attributes, so setXMLNameSpace must be called to add the XML schema instance namespace and the
 * TestList schema location.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * A list of running and completed Simulations.
 * 
 * 
 */
 public class TestList extends CommonAttributes {

	/**
	 * Read and written through getTestResponseList and setTestResponseList.
	 */
	private Collection<TestResponse> testList;

	public Collection<TestResponse> getTestResponseList() {
		return testList;
	}

	public void setTestResponseList(Collection<TestResponse> list) {
		this.testList = list;
	}

	public TestList() {

	}

	public void setXMLNameSpace() {
		setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
		setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 TestList.xsd");

	}

}
