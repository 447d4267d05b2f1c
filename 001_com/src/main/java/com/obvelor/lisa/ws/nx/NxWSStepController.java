package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;

import java.io.PrintWriter;
import java.util.Collection;

/***
 * This is the controller for a web service call editor
 */
public class NxWSStepController extends TestNodeInfo implements StepNameChangeListener {
	public static final String NAME = Strings.get("ws.nx.step.name");
	
    /**
     * Key into TestNodeInfo, access to this step
     */
    public static final String KEY = "NxWSStep.Key";
    
    private TestNodeInfo ni = this; 
    
	/***
	 * Writes the Web Service call data as a subelement
	 */
	public void writeSubXML(PrintWriter pw) {
		getNode().writeSubXML(pw);
	}

	public String loadSmallIcon() { return Strings.get("icon.tctree.nxws", "doc.gif"); }
	public String loadLargeIcon() { return Strings.get("icon.tctree.nxws.lg", "doc.gif"); }
	
	
    /***
     * Renaming needs no handling here
     */
    public void changeNodeName(String name, String name2) {
    }
	
	/***
	 * Migrate from a migrate node
	 */
	public void migrate(Object tn) {

		NxWSStep n = (NxWSStep) tn;
		ni.putAttribute(KEY, n);
	}
	
	public void initNewOne() {
		
		if (ni.getAttribute(KEY) == null) {
			NxWSStep n = new NxWSStep();
			ni.putAttribute(KEY, n);
		}
	}
	
	public NxWSStep getNode() {
		return (NxWSStep) getAttribute(KEY);
	}

	public NxWSStep getStep() {
		return getNode();
	}

	/***
	 * Returns the node's GUI name
	 */
	public String getEditorName() { return NAME; }
	
	/***
	 * Returns the help string
	 */
	public String getHelpString() { return Strings.get("gui.help.editor.nodes.nxws"); }
	
	
	/***
	 * Add all of the step's data to the given collection
	 */
	@Override
	public void subFillPropsReferenced(Collection c) {
		super.subFillPropsReferenced(c);
		NxWSStep n = getNode();
		PropertyUserUtils.autoFillPropsFromObject(c, n, true);
	}
	

    /**
     * Set used properties
     * @param c The collecton to fill up
     */
    @Override
    public void subFillPropsSet(Collection c) {
	super.subFillPropsSet(c);
	NxWSStep n = getNode();
	PropertyUserUtils.autoFillPropsFromObject(c, n, false);
    }	

	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
		// Add the links
		NxWSStep sn = getNode();
		String onException = sn == null ? null : sn.getOnError();
		StepConnection.onError(getName(), onException, this, stepConnections);
		
		// If a WS-I error was defined, show a solid line to it
		if (sn != null && sn.getWSIInfo() != null && 
			(sn.getWSIInfo().isCheckWSDL() || sn.getWSIInfo().isCheckMessage()))
			StepConnection.onError(getName(), sn.getWSIInfo().getOnWSIFailNode(), "If WS-I error", this, stepConnections);
	}
	
	public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
		NxWSStep step = getNode();
		if (step == null || !connection.getSourceStep().equals(getName()) || connection.getType() != StepConnectionType.ON_ERROR) return;
		String text = connection.toString();
		if ("If environment error".equals(text)) {
			step.setOnError(newTargetStep);
		} else if ("If WS-I error".equals(text) ) {
			step.getWSIInfo().setOnWSIFailNode(newTargetStep);
		}
	}

    public void stepNameChanged(String oldName, String newName) {
        NxWSStep sn = getNode();
        String onException = sn == null ? null : sn.getOnError();
        if (oldName.equals(onException)) sn.setOnError(newName);
    }
    
    public Collection getFavoriteFilters() 			{ return FilterController.xmlFavorites; }
    public Collection getFavoriteCheckResults() 	{ return AssertControllerBase.otherFavorites; }   
}
