package com.obvelor.lisa.dynexec.rmi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.rmi.Remote;
import java.rmi.registry.Registry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.dynexec.rmi.RMITestNode.name", descriptionKey = "com.obvelor.lisa.dynexec.rmi.RMITestNode.description"
	, moduleKey = "com.obvelor.lisa.core.ModuleCore"
	, category = "javaNodes"
	, controller = "com.obvelor.lisa.dynexec.rmi.RMITestNodeController"
	, editor = "com.obvelor.lisa.dynexec.rmi.RMITestNodeEditor"
	, iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.rmi", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.rmi.lg")
/**
 * A node that does a remote method invocation
 *
 */
public class RMITestNode extends TestNode implements StepWithErrorHandler {
	/** logger */
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.RMITestNode");
	/** name of the rmi name given to our bean */
	@NonNls
	static public final String RMI_NAME = "rmiName";
	/** key value of our stream obj entry */
	@NonNls
	static public final String TARGET_OBJSSTREAM = "objStream";
	/** key value of our on error ref */
	@NonNls
	static public final String ONEXCEPTION_NODE = "onExNode";
	/** our last response */
	public static final String LAST_COMPLEXOBJ_RESPONSE = "lisa.lastDynObj";
	/** our cached dynamic obj */
	private static final String CACHE_KEY = "lisa.hidden." + RMITestNode.class.getName() + ".";
	/** default rmi registry port */
	private static final int DEFAULT_NODE = 2001;

	/** name of our bean target */
	private String rmiName;

	/** where to go on error.... */
	private String onError;

	/** loaded object if we are from XML */
	private Element dynObjElement;

	public RMITestNode() {
	}

	public String getTypeName() {
		return ModuleLegacy.resources.get("dynexec.rmi.rminode.notTypeMsg");
	}

	/** name of our rmi target */
	public String getRmiName() {
		return rmiName;
	}

	/**
	 * the rmi binding to use
	 * @param string the binding
	 */
	public void setRmiName(String string) {
		rmiName = string;
	}

	/**
	 * get our object stream
	 * @param ts who's executing
	 * @return the stream
	 */
	public DynObject getObjectStream(TestExec ts) throws DynExecEx {
		// The parsed object is cached per step in the executing state under CACHE_KEY plus this
		// step's key, so the XML is read only once per run.
		DynObject dynObject = (DynObject)ts.getStateObject(CACHE_KEY + getPK());
		if (dynObject == null) {
			if (dynObjElement == null) {
				// Returns null when no object element was loaded; execute then fails on the clone
				// call and reports it as a bad load.
				return null; // user error
			}
			dynObject = DynObject.readDynObject(dynObjElement);
			// The template starts with no target; each run clones it and sets the looked-up remote
			// object, so the cached copy never holds a live reference.
			dynObject.setValue(null);
			setObjectStream(ts, dynObject);
		}
		return dynObject;
	}

	/**
	 * set our stream cache
	 * @param ts who is setting it
	 * @param dynObj the stream
	 */
	public void setObjectStream(TestExec ts, DynObject dynObj) {
		ts.setStateValue(CACHE_KEY + getPK(), dynObj, false);
	}

	/**
	 * what to do if onError happened
	 * @return the step to goto
	 */
	public String getOnError() {
		return onError;
	}

	/**
	 * set the error handling step name
	 * @param node the node to goto
	 */
	public void setOnError(String node) {
		onError = node;
	}

	public void execute(TestExec ts) throws TestRunException {
		try {
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, getRmiName());
			long s = System.currentTimeMillis();
			Remote ro = getRMIObject(ts, getRmiName());
			// Clone so that reconstituting against this run's remote object does not change the
			// cached template.
			ComplexObj execThis = (ComplexObj)getObjectStream(ts).clone();
			execThis.setValue(ro);
			execThis.reconstitute(ts);
			long exec = System.currentTimeMillis() - s;
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec) , false, quiet);
			ts.setLastResponse(execThis);
			ts.saveNodeResponse(name, execThis.getValue());
			ts.setStateValue(RMITestNode.LAST_COMPLEXOBJ_RESPONSE, execThis, false);
			if (!TestEvent.isEventFiltered(ts, 17)) {
				String sv = XMLObjectSerialization.safeObjectToXML(execThis.getValue());
				ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
			}
		} catch (InvocationEx iex) {
			// An invocation failure raises event 22 and does not route to the on-error step,
			// unlike the DynExecEx branch below.
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, iex.getMessage(), iex.toString());
		} catch (DynExecEx ex) {
			// Failures from the dynamic call send the test to the configured on-error step.
			raiseNodeFailedEvent(ts, getOnError(), name, ModuleLegacy.resources.get("dynexec.rmi.rminode.exceptionon") + " "
					+ getRmiName() + " " + ModuleLegacy.resources.get("dynexec.rmi.rminode.of") + " " + ex.toString(), null);
		} catch (Exception ex) {
			throw new TestRunException(ModuleLegacy.resources.get("dynexec.rmi.rminode.badload"), ex);
		}
	}

	public static Remote getRMIObject(TestExec ts, String rmiName) throws Exception {
		// figure host / port if there
		String hostPort = "";
		String name = "";
		if (rmiName.startsWith("rmi://")) {
			hostPort = rmiName.substring(6, rmiName.indexOf("/", 6));
			name = rmiName.substring(rmiName.indexOf("/", 6) + 1);
		} else {
			// Without the scheme the name must still contain a slash, otherwise indexOf returns -1
			// and substring throws.
			hostPort = rmiName.substring(0, rmiName.indexOf("/"));
			name = rmiName.substring(rmiName.indexOf("/") + 1);
		}
		String host = hostPort;
		// With no ":port" part the lookup uses DEFAULT_NODE, 2001.
		int port = DEFAULT_NODE;
		if (hostPort.contains(":")) {
			host = hostPort.substring(0, hostPort.indexOf(":"));
			// A non-numeric port throws NumberFormatException, which execute wraps as a
			// TestRunException.
			port = Integer.parseInt(hostPort.substring(hostPort.indexOf(":") + 1));
		}
		Registry r = NamingSupport.getRegistry(host, port);
		return r.lookup(name);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("RMITestNode name ");
		sb.append(name);
		sb.append(ModuleJ2EE.resources.get("autogen.dynexec.rmi.RMITestNode.str.3"));
		sb.append(type);
		return sb.toString();
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			String s = XMLUtils.findChildGetItsText(node, RMI_NAME);
			if (s == null)
				throw new TestDefException(name, ModuleLegacy.resources.get("dynexec.rmi.rminode.musthavename") + " "
						+ RMI_NAME, null);
			setRmiName(s);
			// must have an target attribute
			dynObjElement = XMLUtils.findChildElement(node, TARGET_OBJSSTREAM);
			// The stream element is required; its DynObject child is then kept for lazy parsing in
			// getObjectStream.
			if (dynObjElement == null)
				throw new TestDefException(name, ModuleLegacy.resources.get("dynexec.rmi.rminode.musthaveobj") + " "
						+ TARGET_OBJSSTREAM, null);
			// load the dynamic obj element....
			dynObjElement = XMLUtils.findChildElement(dynObjElement, DynObject.DYNOBJECT_TAG);
			s = XMLUtils.findChildGetItsText(node, ONEXCEPTION_NODE);
			if (s == null)
				throw new TestDefException(name, ModuleLegacy.resources.get("dynexec.rmi.rminode.musthaveonexex") + " "
						+ ONEXCEPTION_NODE, null);
			setOnError(s);
		} catch (TestDefException def) {
			throw def;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("dynexec.rmi.rminode.badbuild"), ex);
		}
	}
}
