/*
 * Editor-side controller for the RMI step. It keeps the step's settings as attributes: the RMI
 * name, the on-error step and the DynObject call stream. It copies them from a loaded RMITestNode
 * in migrate, seeds defaults for a new step, and writes them out as the XML that
 * RMITestNode.initialize reads back. It also keeps step links consistent: the on-error target and
 * any links held inside the call stream are reported as connections and rewritten when a step is
 * renamed or retargeted. Attribute access goes through ni, which is set to this controller itself.
 */
package com.obvelor.lisa.dynexec.rmi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Support for the rmi node
 *
 */
public class RMITestNodeController extends TestNodeInfo implements StepNameChangeListener {

	/** our controller class */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.dynexec.rmi.RMITestNodeController";
	/** log support */
	static protected Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.RMITestNodeController");
	/** our title */
	public static final String NAME = ModuleLegacy.resources.get("dynexec.rmi.nodeed.title");

	/** the info we merge ourself with */
	private TestNodeInfo ni = this;

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.rmi");
	}

	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.rmi.lg");
	}

	public void migrate(Object tn) {
		// Copies the runtime step's fields into attributes; the stream comes from the execution's
		// state cache or is parsed from the stored XML element, and a null stream leaves the
		// attribute unset.
		RMITestNode n = (RMITestNode)tn;
		try {
			ni.putAttribute(RMITestNode.RMI_NAME, n.getRmiName());
			ni.putAttribute(RMITestNode.ONEXCEPTION_NODE, n.getOnError());
			DynObject d = n.getObjectStream(ni.getTestCaseInfo().getTestExec());
			if (d != null) ni.putAttribute(RMITestNode.TARGET_OBJSSTREAM, d);
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so attributes already copied stay in place.
			cat.error(ModuleLegacy.resources.get("dynexec.rmi.nodeed.unable2migrateMsg") + " " + n.getName(), ex);
		}
	}

	public void initNewOne() {
		// A missing RMI name marks a fresh step; only then is an invocation assertion added and
		// on-error defaulted to the test's abort step, or to an empty string if there is none.
		if (ni.getAttribute(RMITestNode.RMI_NAME) == null) {
			if (cat.isDebugEnabled())
				cat.debug("This RMITestNode step didn't have a classname key....");
			AssertControllerBase.addInvocationAssert(ni);
			ni.putAttribute(RMITestNode.RMI_NAME, "");
			TestNodeInfo abend = ni.getTestCaseInfo().findAbortNode();
			ni.putAttribute(RMITestNode.ONEXCEPTION_NODE, abend == null ? "" : abend.getName());
		}
	}

	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
		if (ni == null)
			return;
		String onException = (String)ni.getAttribute(RMITestNode.ONEXCEPTION_NODE);
		StepConnection.onError(getName(), onException, this, stepConnections);
		// The call stream can hold step references of its own, so its links are gathered under
		// this step's name as well.
		ComplexObj obj = (ComplexObj)ni.getAttribute(RMITestNode.TARGET_OBJSSTREAM);
		if (obj != null)
			obj.gatherStepConnections(getName(), stepConnections);
		else
			cat.debug("no rmi object to get connections from");
	}

	public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
		if (connection.getSourceStep().equals(getName())) {
			// Only the default on-error link rewrites the onExNode attribute; every other link
			// from this step is handed to the call stream to update.
			if (connection.getType() == StepConnectionType.ON_ERROR
					&& StepConnection.DEFAULT_ON_ERROR_NAME.equals(connection.toString())) {
				putAttribute(RMITestNode.ONEXCEPTION_NODE, newTargetStep);
			} else {
				ComplexObj obj = (ComplexObj)ni.getAttribute(RMITestNode.TARGET_OBJSSTREAM);
				if (obj != null)
					obj.stepReferenceChanged(connection, newTargetStep);
			}
		}
	}

	public void stepNameChanged(String oldName, String newName) {
		// safeString guards against a missing attribute; with on-error set to "fail", renaming
		// "fail" to "abort" stores "abort".
		String n = StrUtil.safeString(getAttribute(RMITestNode.ONEXCEPTION_NODE));
		if (n.equals(oldName))
			putAttribute(RMITestNode.ONEXCEPTION_NODE, newName);
		ComplexObj obj = (ComplexObj)ni.getAttribute(RMITestNode.TARGET_OBJSSTREAM);
		if (obj != null)
			obj.stepNameChanged(oldName, newName);

	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.rmi");
	}

	public Collection getFavoriteFilters() {
		return FilterController.javaFavorites;
	}

	public Collection getFavoriteCheckResults() {
		return AssertControllerBase.otherFavorites;
	}

	public String getEditorName() {
		return NAME;
	}

	public void writeSubXML(PrintWriter ps) {
		// Tags are written in the form initialize reads: rmiName and onExNode as text children,
		// then the objStream wrapper, which is written even when no stream is set because
		// initialize rejects a step without it.
		ps.print("      ");
		XMLUtils.streamTagAndChild(ps, RMITestNode.RMI_NAME, (String)ni.getAttribute(RMITestNode.RMI_NAME));
		XMLUtils.streamTagAndChild(ps, RMITestNode.ONEXCEPTION_NODE, (String)ni.getAttribute(RMITestNode.ONEXCEPTION_NODE));
		XMLUtils.streamOpenTag(ps, RMITestNode.TARGET_OBJSSTREAM);
		DynObject d = (DynObject)ni.getAttribute(RMITestNode.TARGET_OBJSSTREAM);
		if (d != null) d.writeXML(ps);
		XMLUtils.streamCloseTag(ps, RMITestNode.TARGET_OBJSSTREAM);
		ps.flush();
	}

	public String generateName() {
		StringBuilder buf = new StringBuilder();
		try {
			DynObject d = (DynObject)ni.getAttribute(RMITestNode.TARGET_OBJSSTREAM);
			String className = (String)ni.getAttribute("className");
			// The name uses the first call's method; a missing stream, no calls, or any lookup
			// failure falls back to the default name.
			if (d != null && d.getCalls() != null
					&& d.getCalls().size() > 0) {
				Call c = d.getCalls().get(0);
				buf.append(ModuleJ2EE.resources.get("autogen.dynexec.rmi.RMITestNodeController.str.0")).append(c.getMethodInfo().getName());
			} else {
				buf.append(super.generateName());
			}
		} catch (DynExecEx dee) {
			buf.append(super.generateName());
		} catch (NoSuchMethodException nsme) {
			buf.append(super.generateName());
		} catch (ClassNotFoundException cnfe) {
			buf.append(super.generateName());
		}
		return buf.toString();
	}
}
