package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Controller of a test case companion: its type, name and settings. The settings are either a
 * parameter list or an object the companion's editor works on (often the companion itself).
 */
public class CompanionController extends ControllerBase {

	private static final Intersections ints = new Intersections("companions");

	/** the runtime companion this controller was made from, or null */
	protected CompanionInterface ci;
	/** settings shown by the editor */
	protected Object params;

	private TestCaseInfo testCaseInfo;
	private String type;
	private String name;

	public CompanionController() {
	}

	/** Controllers for the companions of a test case. */
	public static Vector migrateCompanions(List<CompanionInterface> companions, TestCaseInfo tci) throws TestDefException {
		Vector v = new Vector();
		if (companions == null)
			return v;
		for (CompanionInterface c : companions) {
			Controller ctrl = Intersections.makeControllerForTcClass(c.getClass());
			if (ctrl == null)
				throw new TestDefException("No companion controller for " + c.getClass().getName(), null);
			ctrl.migrate(c);
			ctrl.setEditorTarget(tci, null);
			v.add(ctrl);
		}
		return v;
	}

	/** Bind to a test case and take a runtime companion. */
	public void migrate(TestCaseInfo tc, Object companion) {
		setEditorTarget(tc, null);
		migrate(companion);
	}

	/** Take a runtime companion. */
	public void migrate(Object o) {
		ci = (CompanionInterface)o;
		type = ci.getClass().getName();
		name = ci.getName();
		params = (ci instanceof CompanionBase) ? ((CompanionBase)ci).getCustomParams() : null;
	}

	/** The runtime companion, made from the type when there is none yet. */
	public CompanionInterface getCompanion() {
		if (ci == null && type != null) {
			try {
				ci = CompanionBase.makeCompanion(type);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot make companion " + type, e);
			}
		}
		return ci;
	}

	/** The settings the editor shows. */
	public Object getCustomParameters() {
		if (params == null && getCompanion() instanceof CompanionBase)
			params = ((CompanionBase)ci).getCustomParams();
		return params;
	}

	public void setCustomParams(Object params) {
		this.params = params;
	}

	public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		this.testCaseInfo = tc;
	}

	/** The test case the companion belongs to. */
	public TestCaseInfo getTestCase() {
		return testCaseInfo;
	}

	public TestCaseInfo getTestCaseInfo() {
		return testCaseInfo;
	}

	public TestNodeInfo getTestNode() {
		return null;
	}

	public Intersections getIntersections() {
		return ints;
	}

	public ControllerFactory getControllerFactory() {
		return null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return ints.getTypeNameForTypeClassName(type);
	}

	public String getName() {
		return StrUtil.isEmpty(name) ? getTypeName() : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Whether the editor is small enough to show inline. */
	public boolean isEditorCompact() {
		return false;
	}

	public String getEditorName() {
		return getTypeName();
	}

	public String getElementName() {
		return getName();
	}

	public boolean isRenamingAllowed() {
		return true;
	}

	public void renameElement(String newName) {
		name = newName;
	}

	public CustomEditor makeEditor() {
		return ints.makeViewerForTcClass(type);
	}

	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
	}

	public Collection getPropertiesReferenced() {
		return new ArrayList<String>();
	}

	public Collection getPropertiesSet() {
		return new ArrayList<String>();
	}

	/** Write the companion as the runtime companion does. */
	public void writeXML(PrintWriter ps) {
		ps.println("    <" + CompanionBase.TAG + " type=\"" + type + "\" name=\""
				+ XMLUtils.encodeString(StrUtil.safeString(getName())) + "\">");
		writeSubXML(ps);
		ps.println("    </" + CompanionBase.TAG + ">");
		ps.println();
	}

	/** Write the companion's settings. */
	public void writeSubXML(PrintWriter ps) {
		Object p = getCustomParameters();
		if (p instanceof ParameterList)
			((ParameterList)p).writeSimpleUnsafeXML(ps, 6);
		else if (p instanceof CompanionBase)
			((CompanionBase)p).writeSubXML(ps);
		else if (p != null && getCompanion() instanceof CompanionBase) {
			((CompanionBase)ci).setCustomParams(p);
			((CompanionBase)ci).writeSubXML(ps);
		}
	}

	public String toString() {
		return getName();
	}
}
