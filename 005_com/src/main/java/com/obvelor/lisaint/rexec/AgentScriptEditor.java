package com.obvelor.lisaint.rexec;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.ScriptEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentScriptEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	// Logger
	protected static Log cat = LogFactory.getLog("com.obvelor.lisaint.rexec.AgentScriptEditor");
	private TestNodeInfo ni;
	private ScriptEditor se;
	protected JComboBox agentList = new JComboBox();
	protected NodeListDropdown onError = new NodeListDropdown(false, true);
	
	/**
	 * Built lazily on first display, because getController() is only available once the editor is
	 * attached.
	 */
	private void setup() {
		ni = getController().getTestNode();
		JButton test = new JButton("Test");
		test.setOpaque(false);
		test.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { execute(); }
		});
		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(test);
		se = new ScriptEditor(ni.getTestCaseInfo().getTestExec());
		
		JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		top.setBorder(BorderFactory.createEtchedBorder());
		top.add(new JLabel("On Agent: "));
		top.add(agentList);
		top.add(new JLabel("If Exception: "));
		top.add(onError);
		
		JPanel jp = new JPanel(new BorderLayout(0,0));
		jp.add(ClientUtils.makeTitleLabel("Java Script"), BorderLayout.NORTH);
		jp.add(se, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(jp, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}
	
	/**
	 * Attempt to execute the script and give the user feedback
	 * on the results
	 */
	private void execute() {
		String msg = isEditorValid();
		if(msg != null) {
			LisaGuiPanel.errorMsg(this, AgentScriptController.NAME,
									msg);
			return;
		}
		save();
		AgentScriptNode n = (AgentScriptNode) ni.getAttribute(AgentScriptController.KEY);
		Object r = null;
		try {
			r = n._execute(ni.getTestCaseInfo().getTestExec());
			if(r == null) {
				LisaGuiPanel.infoMsg(this, AgentScriptController.NAME,
										"Script executed without a result.");
			}
			else {
				String s;
				try {
					// toString of a remote result may throw, so a failure falls back to a
					// placeholder and does not hide that the script ran.
					s = r.toString();
				}
				catch(Throwable tw) { s = "<exception>"; }
				LisaGuiPanel.infoMsg(this, AgentScriptController.NAME,
										"Script executed. Result is " + s);
			}
		}
		catch(Throwable tw) {
			LisaGuiPanel.errorMsg(this, AgentScriptController.NAME,
									LisaException.exceptionToString("Error in Script", ni.getName(), tw.getMessage(), tw)
			);
		}
		if(r != null) {
			ni.setRet(r);
		}
	}
	
    /**
     * Must be implemented by a sublass.  Called when the test node should
     * be displayed.  Setup changeable flags here.
     */
    public void display() {
    	if(se == null) {
    		setup();
    	}
        AgentScriptNode n = (AgentScriptNode) ni.getAttribute(AgentScriptController.KEY);
        try {
        	// Agent loading errors are only logged, so the rest of the editor still fills in, with
        	// an empty agent list.
        	agentList.removeAllItems();
	        Map<String, AgentScriptNode.AgentInfo> all = n.getAvailableAgents();
	        for(AgentScriptNode.AgentInfo agent : all.values()) {
	        	agentList.addItem(agent);
	        }
	        AgentScriptNode.AgentInfo sa = n.getAgentInfo(all);
	        if(sa != null) {
	        	agentList.setSelectedItem(sa);
	        }
        }
        catch(Exception sql) {
        	cat.info("Unable to load agent information from Pathfinder database: " + sql.getMessage(), sql);
        }
        se.setTestExec(ni.getTestCaseInfo().getTestExec());
        se.setScript(n.getScript());
        onError.setList(ni.getTestCaseInfo().getNodes());
        // With no exception target set, the dropdown shows the fail node.
        if(n.getOnExNode() != null ) {
        	onError.setCurrElement(n.getOnExNode());
        }
        else {
            onError.setCurrElement(TestCase.FAIL_NODE);
        }
    }

    /**
     * Must be implemented by subclasses.  Called when the editor
     * is asked to be come not valid for whatever thing.
     */
    public String isEditorValid() {
    	// Valid only with a non-empty script and a selected agent; a null return means valid.
    	if(se.getScript().length() < 1) {
    		return Strings.get("editor.script.needScriptMsg");
    	}
    	Object o = agentList.getSelectedItem();
    	if(o == null) {
    		return "We need an agent specified.";
    		
    	}
    	return null;
    }

    /**
     * Must be implemented by the sub class. Called when
     * the  editor must save itself to the current test node
     */
    public void save() {
        AgentScriptNode n = (AgentScriptNode) ni.getAttribute(AgentScriptController.KEY);
        // The agent must be selected; a null selection throws in setAgent, so callers check
        // isEditorValid first.
        n.setAgent((AgentScriptNode.AgentInfo) agentList.getSelectedItem());
        n.setScript(se.getScript());
        n.setOnExNode(onError.getCurrentNodeName());
    }

	public String toString() {
		return "AgentScriptEditor: " + ni.getAttribute(AgentScriptController.KEY);
	}
}
