/*
 * Swing editor for an agent script step. It offers a combo of known agents, a script editor, an
 * on-error node dropdown and a test button. display builds the panel on first use and loads the
 * step's state into it, and save copies the form back into the step. execute validates the form,
 * saves it, runs the step at once against the test case's exec and shows the result. Each method
 * reads the step through the controller cast in setup, so display must run before execute, save or
 * toString.
 */
package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.ScriptEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentScriptEditor extends CustomEditor {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.agent.steps.AgentScriptEditor";

	private static final long serialVersionUID = 1;

	protected static Log cat = LogFactory.getLog(CLASS);

	private AgentScriptController ni;
	/**
	 * Filled again on every display from the persisted agent records.
	 */
	protected JComboBox<AgentScriptNode.AgentInfo> agentList;
	private ScriptEditor se;
	protected NodeListDropdown onError;

	public AgentScriptEditor() {
		// Only the two selectors are built here. The script editor and layout wait for the first
		// display, when a controller is available.
		agentList = new JComboBox<AgentScriptNode.AgentInfo>();
		onError = new NodeListDropdown(false, true);
	}

	private void setup() {
		// The test node returned by the controller is cast to AgentScriptController and used to
		// reach the step and the test case.
		ni = (AgentScriptController) getController().getTestNode();
		JButton test = new JButton(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.test"));
		test.setOpaque(false);
		test.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute();
			}
		});
		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(test);

		se = new ScriptEditor(ni.getTestCaseInfo().getTestExec());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		top.setBorder(BorderFactory.createEtchedBorder());
		top.add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.target.agent")));
		top.add(agentList);
		top.add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.on.exception")));
		top.add(onError);

		JPanel jp = new JPanel(new BorderLayout(0, 0));
		jp.add(ClientUtils.makeTitleLabel(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.script.label")), BorderLayout.NORTH);
		jp.add(se, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(jp, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

	}

	private void execute() {
		String msg = isEditorValid();
		if (msg != null) {
			LisaGuiPanel.errorMsg(this, AgentScriptNode.NAME, msg);
			return;
		}

		// The form is saved first so the trial run uses the edited script, agent and error target.
		save();
		AgentScriptNode n = ni.getStep();
		Object r = null;

		try {
			// The result can be any remote object, so its toString is guarded separately below and
			// a failure there shows a fixed message instead.
			r = n._execute(ni.getTestCaseInfo().getTestExec());
			if (r == null) {
				LisaGuiPanel.infoMsg(this, AgentScriptNode.NAME, ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.no.result"));
			} else {
				String s;
				try {
					s = r.toString();
				} catch (Throwable tw) {
					s = ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.exception");
				}
				LisaGuiPanel.infoMsg(this, AgentScriptNode.NAME, ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.result", new String[] { s }));
			}

		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this, AgentScriptNode.NAME, LisaException.exceptionToString(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.script.error"), ni.getName(), tw.getMessage(), tw));
		}

		// Only a non-null result is stored, so a failed or empty run keeps the previous value.
		if (r != null) {
			ni.setRet(r);
		}
	}

	public void display() {
		if (se == null) {
			setup();
		}
		AgentScriptNode n = ni.getStep();

		try {
			// The list is cleared before loading. If the database lookup throws part way, it keeps
			// only the agents added so far and the failure is just logged.
			agentList.removeAllItems();
			Map<String, AgentScriptNode.AgentInfo> all = n.getAvailableAgents();
			for (AgentScriptNode.AgentInfo agent : all.values()) {
				agentList.addItem(agent);
			}

			// An agent is preselected only when the step's stored id matches a map key. An empty
			// or stale id leaves the combo at its default selection.
			AgentScriptNode.AgentInfo sa = n.getAgentInfo(all);
			if (sa != null) {
				agentList.setSelectedItem(sa);
			}
		} catch (Exception sql) {
			cat.info("Unable to load agent information from Pathfinder database: " + sql.getMessage(), sql);
		}

		se.setTestExec(ni.getTestCaseInfo().getTestExec());
		se.setScript(n.getScript());
		onError.setList(ni.getTestCaseInfo().getNodes());
		if (n.getOnError() != null) {
			onError.setCurrElement(n.getOnError());
		} else {
			// A step with no error target shows "fail" in the dropdown.
			onError.setCurrElement("fail");
		}

	}

	public String isEditorValid() {
		// An empty script or an empty agent selection blocks execute. save itself does not check,
		// and it needs a selected agent to read its id.
		if (se.getScript().length() < 1) {
			return ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.no.script");
		}
		if (agentList.getSelectedItem() == null) {
			return ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.no.agent");
		}

		return null;
	}

	public void save() {
		AgentScriptNode n = ni.getStep();
		// Stores the agent's guid as the step's id string, e.g. guid 42 becomes "42".
		n.setAgent((AgentScriptNode.AgentInfo) agentList.getSelectedItem());
		n.setScript(se.getScript());
		n.setOnError(onError.getCurrentNodeName());
	}

    @Override
	public String toString() {
		return ModulePFCoreBridge.resources.get("agent.steps.AgentScriptEditor.to.string", new Object[] { ni.getStep() });
	}

}
