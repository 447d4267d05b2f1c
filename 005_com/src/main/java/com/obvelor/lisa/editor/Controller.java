package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.StepConnection;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Design-time model of one element of a test case (step, assertion, filter, companion, data set,
 * or the test case itself) and the factory of its editor.
 */
public interface Controller {

	/** Add the step connections this element makes. */
	void gatherStepConnections(Collection<StepConnection> stepConnections);

	/** Property names the element reads. */
	Collection<?> getPropertiesReferenced();

	/** Property names the element sets. */
	Collection<?> getPropertiesSet();

	/** Help text of the element's editor. */
	String getHelpString();

	/** The type registry of this kind of element. */
	Intersections getIntersections();

	/** Bind the element to its test case and owning step (null for test case level elements). */
	void setEditorTarget(TestCaseInfo tc, TestNodeInfo node);

	/** The owning step, or null. */
	TestNodeInfo getTestNode();

	/** Take the values of a runtime object (TestNode, Assertion, ...) into this controller. */
	void migrate(Object obj);

	/** Set the runtime type (class name) of the element. */
	void setType(String type);

	/** Factory for new elements of this kind, or null. */
	ControllerFactory getControllerFactory();

	/** Write the element as test case XML. */
	void writeXML(PrintWriter pw);

	/** Name of the element's editor. */
	String getEditorName();

	/** Name shown for the element. */
	String getDisplayName();

	boolean isRenamingAllowed();

	/** The element's own name. */
	String getElementName();

	void renameElement(String newName);

	/** Make a new editor for this element. */
	CustomEditor makeEditor();

	/** Get (making it if needed) and fill the editor of this element. */
	CustomEditor showEditor();

	/** Whether the shown editor holds changes not yet saved. */
	boolean hasChanged();

	/** null if the shown editor's entries are valid, else the message. */
	String isEditorValid();

	boolean isInInvalidState();

	/** Save the shown editor's entries into this element. */
	void save();

	/** Ask whether the element may be deleted. */
	boolean confirmDelete();

	/** The element was deleted. */
	void objectDeleted();
}
