/*
 * Collects the inputs for generating a filter: a required property key and, optionally, an
 * assertion text, whether it is expected to be true, and the test node it applies to. The static
 * doDialog wraps a panel in an OK/Cancel dialog, lets OK close it only when isEditorValid reports
 * no problem, and returns the panel so the caller can read the entered values through the getters,
 * or null when canceled. The node dropdown is filled from the test case's nodes after the fields
 * are built.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.ViewHTMLResults;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  UI for the GenFilterInfoPanel dialog
 */
public class GenFilterInfoPanel extends com.obvelor.lisa.gui.GenFilterInfoPanel {
	private JTextField propKeyTF;
	private JCheckBox doAssert2CB;
	private JTextField assertTF;
	private JCheckBox assertTrueCB;
	private NodeListDropdown nodeList;

	/**
	 * Make the GenFilterInfo
	 * @param owner the owner
	 * @param tc the test
	 * @return the panel, or null if canceled
	 */
	public static GenFilterInfoPanel doDialog(Component owner, TestCaseInfo tc) {
		final JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(
				ModuleHTTPWeb.resources.get(
					"autogen.web.editor.GenFilterInfoPanel.str.0"
				)
			);
			final GenFilterInfoPanel w = new GenFilterInfoPanel(tc);
			OkCancelPanel okc = new OkCancelPanel();
			JPanel p = new JPanel(new BorderLayout());
			p.add(w, BorderLayout.CENTER);
			p.add(okc, BorderLayout.SOUTH);
			// Enter and Escape are bound to OK and Cancel, so keyboard use goes through the same
			// listeners added below.
			ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
			dlg.setContentPane(p);
			okc.getOk().addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					String msg = w.isEditorValid();
					// A non-null message keeps the dialog open and shows the reason; only a valid
					// panel lets OK close it.
					if (msg != null) {
						LisaGuiPanel.errorMsg(dlg, ViewHTMLResults.title, msg);
						return;
					}
					dlg.dispose();
				}
			});
			okc.getCancel().addActionListener(
				new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent event) {
						dlg.dispose();
					}
				}
			);
			SwingMisc.showDialogBox(dlg);
			// The canceled state is read from the button panel once showDialogBox returns; on
			// cancel the entered values are discarded by returning null.
			if (okc.isCanceled())
				return null;

		return w;
	}

	/**
	 * Make GenFilterInfo
	 * @param tci the test
	 */
	public GenFilterInfoPanel(TestCaseInfo tci) {
		super();
		// setup must run first because it creates nodeList, which is filled on the next line.
		setup();
		nodeList.setList(tci.getNodes());
	}

	/**
	 * Get the Property Key
	 * @return the key
	 */
	public String getPropKey() {
		return propKeyTF.getText();
	}

	/**
	 * Is the assertion defined?
	 * @return if yes
	 */
	public boolean isAssertDefined() {
		return doAssert2CB.isSelected();
	}

	/**
	 * Get the assertion
	 * @return the assertion
	 */
	public String getAssert() {
		return assertTF.getText();
	}

	/**
	 * Is assert is true
	 * @return if true
	 */
	public boolean isAssertTrue() {
		return assertTrueCB.isSelected();
	}

	/**
	 * Get the assert node
	 * @return the node
	 */
	public String getAssertNode() {
		return nodeList.getCurrentNodeName();
	}

	private void setup() {
		GridPanel gp = new GridPanel();

		propKeyTF = new JTextField(ClientUtils.FW_SMALL);
		propKeyTF.setToolTipText(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.1"
			)
		);
		gp.add(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.2"
			),
			propKeyTF
		);

		doAssert2CB =
			new JCheckBox(
				ModuleHTTPWeb.resources.get(
					"autogen.web.editor.GenFilterInfoPanel.str.3"
				)
			);
		// Starts unchecked, so by default isEditorValid checks only the property key.
		doAssert2CB.setSelected(false);
		gp.add(doAssert2CB);

		assertTF = new JTextField();

		assertTF.setToolTipText(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.4"
			)
		);

		assertTrueCB =
			new JCheckBox(
				ModuleHTTPWeb.resources.get(
					"autogen.web.editor.GenFilterInfoPanel.str.5"
				)
			);
		// Starts checked, meaning the assertion is by default expected to be true.
		assertTrueCB.setSelected(true);
		assertTrueCB.setToolTipText(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.6"
			)
		);

		gp.add(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.7"
			),
			assertTF,
			assertTrueCB
		);

		nodeList = new NodeListDropdown(false, true);

		gp.add(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.8"
			),
			nodeList
		);

		setLayout(new BorderLayout(0, 0));
		setBorder(Borders.createGroupBox(null));
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * Is the editor valid?
	 * @return error message
	 */
	public String isEditorValid() {

		// The property key is checked first and is required whatever the checkbox state.
		if (StrUtil.isEmpty(propKeyTF.getText()))
			return ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.9"
			);

		// The assertion fields are checked only when the assertion checkbox is on; for example, a
		// filled key with the box off is valid even if the assertion text and node are empty.
		if (!doAssert2CB.isSelected())
			return null;

		if (StrUtil.isEmpty(assertTF.getText()))
			return ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.10"
			);

		if (StrUtil.isEmpty(nodeList.getCurrentNodeName()))
			return ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.11"
			);

		return null;
	}
}
