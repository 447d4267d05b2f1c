package com.obvelor.lisa.test;

import com.obvelor.lisa.model.IWriteXML;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A companion runs at the start and at the end of every execution of a test case. It is kept in
 * the test case as a {@code <Companion type="class name">} element.
 */
public interface CompanionInterface extends IWriteXML {

	String getName();

	void setName(String name);

	String getTypeName() throws Exception;

	void initialize(Element e) throws TestDefException;

	void testStarting(TestExec ts) throws TestRunException;

	void testEnded(TestExec ts) throws TestRunException;

	boolean isEnabled();

	void writeXML(PrintWriter pw);
}
