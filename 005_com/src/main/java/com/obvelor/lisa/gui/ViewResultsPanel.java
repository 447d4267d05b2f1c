package com.obvelor.lisa.gui;

import com.ca.l2w.gui.explorer.IViewResultsPanel;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruNodeExecInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.ui.TransInfoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for panels that display a node's result.
 */
public abstract class ViewResultsPanel extends JPanel implements PropertyUser, IViewResultsPanel {
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

   private String nothingToShowMsg = ModuleLegacy.resources.get("gui.viewrespan.nores");
   private ViewResultMasterPanel mp = null;

	
	private TransInfoPanel tp;
	/**
	 * @param mp Master panel for this view.
	 */
	public ViewResultsPanel(ViewResultMasterPanel mp) {
		this.mp = mp;

		// Each focus gain calls display() again, so subclasses must make display() cheap and
		// repeatable.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent fe) {
				display();
			}
			public void focusLost(FocusEvent fe) {
			}
		});
	}

	public ViewResultMasterPanel getViewResultMasterPanel() {
		return mp;
	}
	
	public void setNothingToShowMsg(String m) {
		nothingToShowMsg = m;
	}

	/**
	 * Utility routine to show nothing in the view panel.
	 * @param p Panel to clear.
	 */
	protected void showNothingDoing(JPanel p) {
		// Clears the given panel and shows the current message, set earlier through
		// setNothingToShowMsg.
		p.removeAll();
		p.add(new JLabel(nothingToShowMsg), BorderLayout.CENTER);
		p.setBackground(ClientUtils.generalThemeBackground);
	}

	/**
	 * Setup the panel to be displayed.
	 */
	protected abstract void setup();
	
	/**
	 * Sets the raw object to allow the class to display.
	 * @param o Object to set.
	 */
	public abstract void setResult(Object o);

	public void setResultCharset(Object o) {}

	/**
	 * Displays the result in this panel.
	 */
	public abstract void display();

	/**
	 * clean up the view when changing tabs
	 */
	public void cleanUpViewFromITRTabSwitch(String name) {}
	
	/**
	 * Fill used properties.
	 * @param l List of properties.
	 */
	public void fillAllPropertiesReferenced(Collection l) {}

  /**
   * Get all properties set by this node.
   * @param l List of properties.
   */
  public void fillAllPropertiesSet(Collection l) {}

	/**
	 * Template method to make an integrator panel. It may be overriden to return
	 * an empty JPanel to avoid the creation of the integrator view panel.
	 * @return The JPanel to place with all the transaction information, or null in L2W mode.
	 */
	protected Component makeIntegratorPanel() {
		// In L2W mode no integrator panel is made, and updateIntegratorPanel then returns false
		// for the null panel.
		if(Environment.isL2w())
			return null;
		
		tp = new TransInfoPanel();
		tp.setPreferredSize(new Dimension(300,250));
		return tp;
	}
	
	
	/**
	 * Template method to update an integrator panel. It may be overriden to
	 * provide custom logic, or to handle the case when a custom (instead of
	 * default) panel was created in makeIntegratorPanel().
	 * @param panel The Component provided by makeIntegratorPanel().
	 * @return true if the panel was successfully updated, false otherwise (for
	 * example there was no relevant information to display).
	 */
	protected boolean updateIntegratorPanel(Component panel) {
		if(!FeatureMatrix.canLisaInt())
			return false;
		
		if(panel == null)
			return false;
		
		// The cast assumes the default panel from makeIntegratorPanel; subclasses that return
		// another component must override this method.
		TransInfoPanel tp = (TransInfoPanel)panel;
		if(mp == null)
			return false;

		Integrator intg = null;
		// Outside the editor the integrator comes from the walk-through stamp and the test state
		// is passed on; in the editor it is taken from the node's return value instead.
		if(!mp.isEditorMode())
		{
			// not in editor mode
			WalkThruNodeExecInfo nei = mp.getNei();
			if(nei == null) 
				return false;

			if(nei.pathfinderStamp == null)
				return false;
			
			// The node is looked up by name in the walk-through test case so the info panel shows
			// that case's node definition.
			TestNodeInfo tni = nei.wi.getTc().findNode(nei.node.getName());
			intg = PathfinderSupport.getIntegratorFromHolder(nei.pathfinderStamp);
			if(intg == null) 
				return false;
			
			tp.setTransInfo(intg.getCurTrans(), tni, nei.wi.getTs());
		}
		else
		{
			// editor mode
			TestNodeInfo tni = mp.getNode();
			if(tni == null) 
				return false;
			
			intg = PathfinderOneSupport.getPF1IntegratorFromResponse(tni.getRet());
			if(intg == null) 
				return false;

			tp.setTransInfo(intg.getCurTrans(), tni);
		}
		
		return true;
	}
	/**
	 * The {@link TestExec} for this node.
	 */
	private TestExec testExec;
	/**
	 * The {@link TestExec} for this node.
	 * @return the {@link TestExec} set on this instance, or the test case's
	 * {@link TestExec} if none was set.
	 */
	public TestExec getTestExec() {
          // A TestExec set on this panel wins; failing that, the test case's TestExec is used, and
          // null comes back when neither exists.
          if ((testExec == null) && (getViewResultMasterPanel() != null) && 
            (getViewResultMasterPanel().getTc() != null) && 
            (getViewResultMasterPanel().getTc().getTestExec() != null)) {
            return getViewResultMasterPanel().getTc().getTestExec();
          }
          return testExec;
	}
	/**
	 * Allow the passing in of TestExec.
	 * @param testExec the {@link TestExec} for this node.
	 */
	public void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}
	private WalkThruNodeExecInfo walkThruNodeExecInfo;
	/**
	 * Gets the {@link WalkThruNodeExecInfo}.
	 * @return the walkThruNodeExecInfo
	 */
	public WalkThruNodeExecInfo getWalkThruNodeExecInfo() {
		return walkThruNodeExecInfo;
	}
	/**
	 * Sets the {@link WalkThruNodeExecInfo}.
	 * @param walkThruNodeExecInfo
	 */
	public void setWalkThruNodeExecInfo(WalkThruNodeExecInfo walkThruNodeExecInfo) {
		this.walkThruNodeExecInfo = walkThruNodeExecInfo;
	}

	/**
	 * Hook for subclasses to release resources.
	 */
	public void destroy() {
		// Override and implement as needed
	}
	
}
