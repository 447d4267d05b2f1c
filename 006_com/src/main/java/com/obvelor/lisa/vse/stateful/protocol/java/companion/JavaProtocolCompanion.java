/*
 * Defines a VSE companion for Java protocol tests that the @Companion annotation links to
 * JavaProtocolCompanionController and the simple companion editor, filed under the vsecomps
 * category and marked archived. Its type name is read from the VSE module's resources. The test
 * name comes from the constructor or the setter. Its test-start, test-end and XML hooks have empty
 * bodies, so running or saving a test with it does no work and writes no sub-XML.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.companion;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.test.SimpleCompanion;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@Companion(nameKey = "com.obvelor.lisa.vse.stateful.protocol.java.companion.JavaProtocolCompanion.name", descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.java.companion.JavaProtocolCompanion.description", controller = "com.obvelor.lisa.vse.stateful.protocol.java.companion.JavaProtocolCompanionController", editor = "com.obvelor.lisa.editor.SimpleCompanionEditor", category = "vsecomps", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", status = TestObjectStatus.ARCHIVED)
public class JavaProtocolCompanion extends SimpleCompanion {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(JavaProtocolCompanion.class);

	private String testName;

	public JavaProtocolCompanion() {

	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	@Override
	public String getTypeName() {
		return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.companion.JavaProtocolCompanion.str.0"); 
	}

	@Override
	protected void testStarting(ParameterList params, TestExec ts) throws TestRunException {
		
	}
	
	@Override
	public void testEnded(ParameterList params, TestExec ts) {
		
	}

	@Override
	public void writeSubXML(PrintWriter ps) {
		
	}

	/**
	 * Chains to the no-argument constructor first, then stores the name through the setter.
	 */
	public JavaProtocolCompanion(String testName) {
		this();
		this.setTestName(testName);
	}
}
