package com.obvelor.lisaint.rexec;

import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;

import java.io.PrintWriter;
import java.util.Collection;

/**
 *	Controller for the agent script node/step.
 */
public class AgentScriptController extends TestNodeInfo implements StepNameChangeListener {

	public static final String NAME = Strings.get("editor.script.title");
	public static final String KEY = "scriptObj";

	// the controller acts as its own TestNodeInfo
	private TestNodeInfo ni = this;
	
	/**
	 * Load our small icon
	 */
	public String loadSmallIcon()      {return Strings.get("icon.tctree.jsnode", "doc.gif");}

	/**
	 * Large icon to display
	 */
	public String loadLargeIcon()      {return Strings.get("icon.tctree.jsnode.lg", "doc.gif");}

	/**
	 *	Called by the editor framework to attach a test node to this controller.
	 */
	public void migrate(Object tn) {
		AgentScriptNode n = (AgentScriptNode) tn;
		ni.putAttribute(KEY, n);
	}

	/**
	 *	Initiate our new object to a reasonable default.
	 */
	public void initNewOne() {
		if(ni.getAttribute(KEY) == null) {
			AgentScriptNode n = new AgentScriptNode();
			ni.putAttribute(KEY, n);
		}
	}
	
	@Override
	public TestNodeInfo getTestNode() {
		return ni;
	}

	
    /**
     * Returns our help string.
     */
	public String getHelpString()      {return "Executes a Java script on a remote Pathfinder agent";}

    /**
     * We override to turn on all our favorite filters
     */
	public Collection getFavoriteFilters() { return FilterController.otherFavorites;}

    /**
     * Returns the title for our editor
     */
	public String getEditorName() { return NAME; }

	/**
     * Writes the XML of the step data by delegating to the node.
     */
    public void writeSubXML(PrintWriter ps) {
        AgentScriptNode n = (AgentScriptNode) ni.getAttribute(KEY);
        n.writeSubXML(ps);
    }

	/**
	 *	Fills the StepConnection collection with connections unique to us.
	 */
	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
		AgentScriptNode n = (AgentScriptNode) ni.getAttribute(KEY);
		String onException = (n == null) ? null : n.getOnExNode();
		StepConnection.onError(getName(), onException, this, stepConnections);
	}
	
	/**
	 *	Callback for when a connection has changed that we have edited
	 */
	public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
		AgentScriptNode step = (AgentScriptNode) ni.getAttribute(KEY);
		if(step!=null) {
			if(connection.getType() == StepConnectionType.ON_ERROR &&
								connection.getSourceStep().equals(getName())) {
				step.setOnExNode(newTargetStep);
			}
		}
	}

    /**
     * If this test node has a connection to this name, change it to the newName
     */
    public void stepNameChanged(String oldName, String newName) {
        AgentScriptNode n = (AgentScriptNode) ni.getAttribute(KEY);
        if(n == null) {
            return;
        }
        String onException = n.getOnExNode();
        if(oldName.equals(onException)) {
            n.setOnExNode(newName);
        }
    }
}
