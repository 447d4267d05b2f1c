package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for an assertion that the response contains a text: the text, whether the assertion
 * fires when the text is found or when it is not, and the step to go to then.
 */
public class GenAssertContainsStringPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField assertTF;
	private final JComboBox assertList;
	private final NodeListDropdown then;

	/**
	 * @return the panel with the answers, or null when the dialog was cancelled
	 */
	public static GenAssertContainsStringPanel doDialog(Component owner, TestCaseInfo tc, String text) {
		final JDialog dlg = ITKODialog.makeDialog(owner);
		final String title = ModuleLegacy.resources.get("editor.genassertcontains.title");
		dlg.setTitle(title);
		final GenAssertContainsStringPanel w = new GenAssertContainsStringPanel(tc, text);
		OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (StrUtil.isEmpty(w.getAssert())) {
					LisaGuiPanel.errorMsg(dlg, title, ModuleLegacy.resources.get("editor.genassertcontains.needtext"));
					return;
				}
				dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dlg.dispose();
			}
		});
		SwingMisc.showDialogBox(dlg);
		if (okc.isCanceled())
			return null;
		return w;
	}

	public GenAssertContainsStringPanel(TestCaseInfo tc, String text) {
		super(new BorderLayout());
		assertTF = new ITKOTextField(30);
		assertTF.setText(StrUtil.safeString(text));
		assertList = new JComboBox(new String[] { ModuleLegacy.resources.get("editor.genassertcontains.found"),
				ModuleLegacy.resources.get("editor.genassertcontains.notfound") });
		then = new NodeListDropdown(false, false);
		if (tc != null)
			then.setList(tc.getNodes());
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.genassertcontains.textL"), assertTF);
		gp.add(ModuleLegacy.resources.get("editor.resulted.ifL"), assertList);
		gp.add(ModuleLegacy.resources.get("editor.resulted.assertrueL"), then.getComboBox());
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * @return the text to look for
	 */
	public String getAssert() {
		return assertTF.getText();
	}

	/**
	 * @return true when the assertion fires on finding the text
	 */
	public boolean isAssertTrue() {
		return assertList.getSelectedIndex() == 0;
	}

	/**
	 * @return the step to go to when the assertion fires
	 */
	public String getAssertNode() {
		return then.getCurrentNodeName();
	}
}
