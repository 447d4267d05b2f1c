/*
 * Edits a WebServerNode: a vendor choice, a start or stop choice and five port fields, shown on a
 * Basic tab next to a Results tab. display() builds the UI on first use, showing a deprecation
 * dialog, and then copies the node's values into the controls; save() copies them back.
 * isEditorValid() checks that each port, after property expansion, is an integer from 0 to 65535,
 * and then that no two ports clash. The execute button runs validation, saves and then shows the
 * deprecation message.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.DeprecationDialog;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web server editor supports starting/stoping {@link WebServerNode}s.  This editor
 * will support selecting what server to use as well as changing the standard properties
 * available to all Web Servers.  Only Tomcat is supported by this editor.
 *
 */
public class WebServerEditor extends CustomEditor {
	//  ========================================================================
	//  Statics
	//  ========================================================================

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.WebServerEditor";
	private static final Log log = LogFactory.getLog(WebServerEditor.class);
	/**
	 * the name of the editor
	 */
	public static final String NAME = WebServerController.NAME;
	/**
	 * The only vendor offered in the combo box.
	 */
	@NonNls
	protected static final String[] VENDOR_LIST = { "Tomcat 5.0.28" };

	//  ========================================================================
	//  Members
	//  ========================================================================

	/**
	 * the controller
	 */
	protected WebServerController ni;
	/**
	 * vendor selector
	 */
	protected JComboBox vendorCB;
	/**
	 * the radio button for start
	 */
	protected JRadioButton startServerRB;
	/**
	 * the radio button for stop
	 */
	protected JRadioButton stopServerRB;

	//Tabs
	protected JTabbedPane bottomTabs;
	//Basic tab
	protected JPanel basic;
	//Results tab
	protected ViewResultMasterPanel results;

	/**
	 * All five are PortAddressTextField instances created in buildPortPanel().
	 */
	protected JTextField httpPortTF, sslPortTF, jmxPortTF, ajpPortTF;
	protected JTextField proxyPortTF;

	//  ========================================================================
	//  Methods
	//  ========================================================================

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#display()
	 */
	@Override
	public void display() {
		// ni is set only in setup(), so the UI build and the deprecation dialog happen once for
		// each editor instance, on its first display().
		if(ni == null) {
			setup();
			//Tell the user this step is deprecated.
			DeprecationDialog.displayDialog(
					TestManager.getLisaFrame(), ModuleLegacy.resources.get("ws.simulator.message.deprecation.title"),
					getClass().getName(),
					ModuleLegacy.resources.get("ws.simulator.message.deprecation"),
					ModuleLegacy.resources.get("ws.simulator.message.deprecation.help.url")
			);
		}
		WebServerNode node = ni.getStep();
		//we need to get the node info and set it in the boxes
		if(node != null) {
			vendorCB.setSelectedItem(node.getVendor());
			// A false start flag alone cannot clear startServerRB, because a ButtonGroup ignores
			// setSelected(false) on its selected button; the stop branch below selects stop, and
			// that is what clears start.
			startServerRB.setSelected(node.getStartWebServer());
			httpPortTF.setText(node.getHttpPort());
			sslPortTF.setText(node.getSSLPort());
			jmxPortTF.setText(node.getJMXPort());
			ajpPortTF.setText(node.getAJPPort());
			proxyPortTF.setText(node.getProxyPort());
			//Keep the stop button opposite to the start button.
			if(startServerRB.isSelected()) stopServerRB.setSelected(false);
			else stopServerRB.setSelected(true);
			// Binds the Results tab to this step's test case and controller each time the editor
			// is displayed.
			results.setNodeInfo(ni.getTestCaseInfo(), ni);
		}
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
	 */
	@Override
	public String isEditorValid() {
		if( ((String)vendorCB.getSelectedItem()).length() < 0) {
			return ModuleLegacy.resources.get("ws.webserver.needVendorMsg");
		}

		// Range checks for all five ports run before any uniqueness check, and the first failing
		// check's message is returned. For example, HTTP "8080" and SSL "8080" pass the range
		// checks and then fail verifyUnique(httpPortTF).
		String reply = verifyPort(httpPortTF.getText(), ModuleLegacy.resources.get("ws.webserver.editor.needValidHttpPort"));
		if(reply != null) return reply;

		reply = verifyPort(sslPortTF.getText(), ModuleLegacy.resources.get("ws.webserver.editor.needValidSSLPort"));
		if(reply != null) return reply;

		reply = verifyPort(ajpPortTF.getText(), ModuleLegacy.resources.get("ws.webserver.editor.needValidAJPPort"));
		if(reply != null) return reply;

		reply = verifyPort(proxyPortTF.getText(), ModuleLegacy.resources.get("ws.webserver.editor.needValidProxyPort"));
		if(reply != null) return reply;

		reply = verifyPort(jmxPortTF.getText(), ModuleLegacy.resources.get("ws.webserver.editor.needValidJMXPort"));
		if(reply != null) return reply;

		reply = verifyUnique(httpPortTF);
		if(reply != null) return reply;

		reply = verifyUnique(sslPortTF);
		if(reply != null) return reply;

		reply = verifyUnique(ajpPortTF);
		if(reply != null) return reply;

		reply = verifyUnique(proxyPortTF);
		if(reply != null) return reply;

		reply = verifyUnique(jmxPortTF);

		return reply;
	}

	/**
	 * The port text is expanded against test state first, so a property reference is validated by
	 * its resolved value. Any integer from 0 to 65535 passes. For example, "8080" passes, while
	 * "70000", "-1" and "abc" return the message. A null port is
	 * accepted.
	 */
	private String verifyPort(String port, String message) {
		if(port != null) {
			String value =
				ni.getTestCaseInfo().getTestExec().parseInState(port);
			try {
				int iPort = Integer.parseInt(value);
				if(iPort >= 0 && iPort <= 65535) return null;
				return message;
			} catch (NumberFormatException e) {
				// This branch also covers a null expansion, because Integer.parseInt(null) throws
				// NumberFormatException.
				return message;
			}
		}

		return null;
	}

	/**
	 * A field compared with itself never counts as a clash.
	 */
	private String compare(JTextField source, JTextField target) {
		if(source == target) return null;

		String strSource =
			ni.getTestCaseInfo().getTestExec().parseInState(source.getText());
		String strTarget =
			ni.getTestCaseInfo().getTestExec().parseInState(target.getText());

		// Both values are expanded and trimmed, with null treated as "", so " 8080" and "8080"
		// clash, and so do two fields that both expand to nothing.
		if(strSource == null) strSource = "";
		else strSource = strSource.trim();

		if(strTarget == null) strTarget = "";
		else strTarget = strTarget.trim();

		if(strTarget.equals(strSource))
			return
				ModuleLegacy.resources.get("ws.webserver.editor.needUniquePortNumber");

		return null;
	}

	/**
	 * The field is compared with the HTTP, SSL, AJP and JMX fields in that order, skipping itself,
	 * and the first clash message is returned. For example, with SSL "8443" and JMX "8443",
	 * verifyUnique(sslPortTF) passes HTTP and AJP and then returns the clash message from the JMX
	 * comparison.
	 */
	private String verifyUnique(JTextField field) {
		String test = null;
		if (field != httpPortTF) {
			test = compare(field, httpPortTF);
			if(test != null) return test;
		}

		if (field != sslPortTF) {
			test = compare(field, sslPortTF);
			if(test != null) return test;
		}

		if (field != ajpPortTF) {
			test = compare(field, ajpPortTF);
			if(test != null) return test;
		}

		if (field != jmxPortTF) {
			return compare(field, jmxPortTF);
		}

		return null;
	}
	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#save()
	 */
	@Override
	public void save() {
		// The controller's result is recorded under the step's name before the field values are
		// copied to the node; setup() cleared that result to "".
		ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
		WebServerNode node = ni.getStep();
		if(node != null) {
			// The cast holds because every combo box item comes from VENDOR_LIST, which holds
			// Strings.
			node.setVendor((String)vendorCB.getSelectedItem());
			node.setStartWebServer(startServerRB.isSelected());
			node.setHttpPort(httpPortTF.getText());
			node.setSSLPort(sslPortTF.getText());
			node.setAJPPort(ajpPortTF.getText());
			node.setJMXPort(jmxPortTF.getText());
			node.setProxyPort(proxyPortTF.getText());
		}
	}

	private void setup() {
		// Every other method reads ni, so this must run before the first use of the controls.
		ni = (WebServerController) super.getController().getTestNode();
		ni.setRet(""); //Clear the result information.
		basic = buildBasicPanel();
		results = new ViewResultMasterPanel(false, false);

		bottomTabs = new JTabbedPane(JTabbedPane.BOTTOM);
		bottomTabs.add(ModuleWS.resources.get("autogen.ws.SAMLNodeEditor.str.32"), basic);
		bottomTabs.add(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.34"), results);

		setLayout(new BorderLayout());
		add(bottomTabs, BorderLayout.CENTER);
	}

	private JPanel buildBasicPanel() {
		// One column with the four sub-panels in rows 1, 3, 5 and 7; rows 2, 4 and 6 are 2dlu
		// gaps.
		FormLayout layout = new FormLayout("pref:grow", "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(buildServerSelectorPanel(), cc.xy(1,1));
		builder.add(buildStatePanel(), cc.xy(1,3));
		builder.add(buildPortPanel(), cc.xy(1,5));
		builder.add(buildButtonBar(), cc.xy(1,7));

		JPanel panel = builder.getPanel();

		JPanel holder = new JPanel();
		holder.setLayout(new BorderLayout());
		holder.add(panel, BorderLayout.CENTER);

		TitledBorder border = new TitledBorder(BorderFactory.createEtchedBorder(),
				ModuleLegacy.resources.get("ws.webserver.node.title"), TitledBorder.LEADING, TitledBorder.TOP);
		holder.setBorder(border);

		return holder;
	}

	private JPanel buildServerSelectorPanel() {
		// The label sits in column 2 and the combo box in column 3; columns 1 and 4 absorb the
		// spare width around them.
		FormLayout layout = new FormLayout("pref:grow, pref:none, pref:grow, pref:grow", "pref");

		String text = ModuleLegacy.resources.get("ws.webserver.editor.label.vendor");
		vendorCB = new JComboBox(VENDOR_LIST);

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.addLabel(text, cc.xy(2, 1));
		builder.add(vendorCB, cc.xy(3,1));
		JPanel panel = builder.getPanel();
		EtchedBorder border = new EtchedBorder();
		panel.setBorder(border);
		return panel;
	}

	private JPanel buildStatePanel() {
		startServerRB = new JRadioButton(ModuleLegacy.resources.get("ws.webserver.editor.radiobutton.start"));
		stopServerRB = new JRadioButton(ModuleLegacy.resources.get("ws.webserver.editor.radiobutton.stop"));

		ButtonGroup bg = new ButtonGroup();
		bg.add(startServerRB); bg.add(stopServerRB);

		JPanel panel = new JPanel(new FlowLayout());
		panel.add(startServerRB);
		panel.add(stopServerRB);

		TitledBorder border = new TitledBorder(BorderFactory.createEtchedBorder(),
				ModuleWS.resources.get("autogen.ws.WebServerEditor.str.1"), TitledBorder.LEADING, TitledBorder.TOP);
		panel.setBorder(border);

		return panel;
	}

	private JPanel buildPortPanel() {
		// Labels go in column 1 and fields in column 3, a fixed 75dlu wide, and the even rows are
		// gaps.
		FormLayout layout = new FormLayout("right:pref:grow, 4dlu, 75dlu:none, 4dlu:grow",
				"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref");

		// The row group gives all five field rows the same height; the column group makes columns
		// 1 and 4 equal in width, which keeps the field column centred.
		layout.setRowGroups(new int[][] {{ 1, 3, 5, 7, 9 }});
		layout.setColumnGroups(new int[][] {{ 1, 4 }});

		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();

		String label1 = ModuleLegacy.resources.get("ws.webserver.editor.label.httpPort");
		String label2 = ModuleLegacy.resources.get("ws.webserver.editor.label.sslPort");
		String label3 = ModuleLegacy.resources.get("ws.webserver.editor.label.ajpPort");
		String label4 = ModuleLegacy.resources.get("ws.webserver.editor.label.proxyPort");
		String label5 = ModuleLegacy.resources.get("ws.webserver.editor.label.jmxPort");

		httpPortTF = new PortAddressTextField();
		sslPortTF = new PortAddressTextField();
		ajpPortTF = new PortAddressTextField();
		proxyPortTF = new PortAddressTextField();
		jmxPortTF = new PortAddressTextField();

		CellConstraints cc = new CellConstraints();
		builder.addLabel(label1, cc.xy(1,1));
		builder.addLabel(label2, cc.xy(1,3));
		builder.addLabel(label3, cc.xy(1,5));
		builder.addLabel(label4, cc.xy(1,7));
		builder.addLabel(label5, cc.xy(1,9));

		builder.add(httpPortTF, cc.xy(3,1));
		builder.add(sslPortTF, cc.xy(3,3));
		builder.add(ajpPortTF, cc.xy(3,5));
		builder.add(proxyPortTF, cc.xy(3,7));
		builder.add(jmxPortTF, cc.xy(3,9));

		JPanel panel = builder.getPanel();

		JPanel holder = new JPanel();
		holder.setLayout(new BorderLayout());
		holder.add(panel, BorderLayout.CENTER);
		TitledBorder border = new TitledBorder(BorderFactory.createEtchedBorder(),
				ModuleWS.resources.get("autogen.ws.WebServerEditor.str.2"), TitledBorder.LEADING, TitledBorder.TOP);
		holder.setBorder(border);
		return holder;
	}

	private JPanel buildButtonBar() {
		JButton executeBtn =
			new JButton(ModuleLegacy.resources.get("ws.webserver.editor.button.start"));
		// The button only calls execute(); it does not save or validate by itself.
		executeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute();
			}
		});

		ButtonBarBuilder bb = new ButtonBarBuilder();
		bb.setDefaultButtonBarGapBorder();
		bb.addGlue();
		bb.addGriddedButtons(new JButton[] { executeBtn });
		bb.addGlue();

		return bb.getPanel();
	}

	private void execute() {

		//If the editor is invalid let the user know
		String msg = isEditorValid();
		// An invalid editor shows its message under the editor name and stops here, so nothing is
		// saved.
		if( msg != null) {
			LisaGuiPanel.errorMsg(this, NAME, msg);
			return;
		}

		// The values are saved before the deprecation message appears, so they persist even though
		// the message is shown as an error.
		save();

		LisaGuiPanel.errorMsg(this,
			ModuleLegacy.resources.get("ws.simulator.message.deprecation.title"),
			ModuleLegacy.resources.get("ws.simulator.message.deprecation")
		);
	}
}
