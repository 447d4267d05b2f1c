/*
 * Builds a form that turns a chosen XML DOM node into a property filter. The form shows the node's
 * computed XPath read-only, takes a property key, and can add an assertion made of an expected
 * text, an expected-truth flag and a test-case node picked from a dropdown. doDialog wraps the
 * panel with OK and Cancel buttons and keeps the dialog open while isEditorValid returns a
 * message. It then returns the panel itself, so the caller reads the entered values through the
 * getters. The constructor must call setup before filling any field, because setup creates every
 * widget it writes to.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.core.ModuleLegacy;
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
import com.obvelor.lisa.xml.xpath.XPathUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Node;

/**
 * Creates the panel for editing xpaths
 */
public class GenXMLXPathFilterInfoPanel extends com.obvelor.lisa.gui.GenXMLXPathFilterInfoPanel {
	/**
	 * Source node, kept so the assert checkbox listener can fill the assert text from the node's
	 * value or name.
	 */
	private Node node;

	private JTextField propKeyTF;

	private JTextField xpathTF;

	/**
	 * When this box is unchecked, isEditorValid checks only the property key and ignores the
	 * assert text and node fields.
	 */
	private JCheckBox doAssert2CB;

	private JTextField assertTF;

	private JCheckBox assertTrueCB;

	private NodeListDropdown nodeList;

	/**
	 * Show a dialog for editing an XPath filter
	 * 
	 * @param owner
	 *            the parent frame that owns this dialog
	 * @return the edited filter (or null if canceled)
	 */
	public static GenXMLXPathFilterInfoPanel doDialog(Component owner, final TestCaseInfo tc, Node node) {
		final JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(ModuleHTTPWeb.resources.get("autogen.web.editor.GenXMLXPathFilterInfoPanel.str.0"));
		final GenXMLXPathFilterInfoPanel w = new GenXMLXPathFilterInfoPanel(tc, node);
		OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A non-null message means the input is invalid, so the error is shown over the
				// dialog and the dialog stays open for correction.
				String msg = w.isEditorValid();
				if (msg != null) {
					LisaGuiPanel.errorMsg(dlg, ViewHTMLResults.title, msg);
				} else {
					dlg.dispose();
				}
			}
		});
		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dlg.dispose();
			}
		});
		SwingMisc.showDialogBox(dlg);
		// The panel is the result holder: null when the OK/Cancel panel reports cancel, otherwise
		// this same panel with its fields as the user left them.
		if (okc.isCanceled()) {
			return null;
		}
		return w;
	}

	/**
	 * Create a new GenXMLXPathFilterInfoPanel panel
	 * 
	 * @param tci
	 */
	public GenXMLXPathFilterInfoPanel(final TestCaseInfo tci, Node node) {
		this.node = node;
		setup();

		// The XPath is computed once from the node, and the field is read-only, so getXPath always
		// returns this computed path.
		String xpath = XPathUtils.computeXPath(node);
		xpathTF.setText(xpath);
		// The dropdown lists the test case's nodes; the chosen name is returned by getAssertNode
		// as the assertion's target.
		nodeList.setList(tci.getNodes());
	}

	/**
	 * Get the property key
	 * 
	 * @return the property key
	 */
	public String getPropKey() {
		return propKeyTF.getText();
	}

	/**
	 * Get the XPath
	 * 
	 * @return the XPath
	 */
	public String getXPath() {
		return xpathTF.getText();
	}

	/**
	 * Is the assert checkbox on
	 * 
	 * @return does this property have an assertion
	 */
	public boolean isAssertDefined() {
		return doAssert2CB.isSelected();
	}

	/**
	 * Get the assert string
	 * 
	 * @return the assert string
	 */
	public String getAssert() {
		return assertTF.getText();
	}

	/**
	 * Is the assert is true checkbox on
	 * 
	 * @return is the assertion expected to be true
	 */
	public boolean isAssertTrue() {
		return assertTrueCB.isSelected();
	}

	/**
	 * Get the assert node
	 * 
	 * @return the selected assert node
	 */
	public String getAssertNode() {
		return nodeList.getCurrentNodeName();
	}

	// internal to setup the panel
	private void setup() {
		GridPanel gp = new GridPanel();
		propKeyTF = new JTextField(ClientUtils.FW_SMALL);
		propKeyTF.setToolTipText(ModuleHTTPWeb.resources.get("autogen.web.editor.GenXMLXPathFilterInfoPanel.str.1"));
		gp.add(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.2"), propKeyTF);

		xpathTF = new JTextField(ClientUtils.FW_SMALL);
		xpathTF.setToolTipText(ModuleHTTPWeb.resources.get("autogen.web.editor.GenXMLXPathFilterInfoPanel.str.2"));
		xpathTF.setEditable(false);
		gp.add(ModuleHTTPWeb.resources.get("autogen.web.editor.GenXMLXPathFilterInfoPanel.str.3"), xpathTF);

		doAssert2CB = new JCheckBox(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.3"));
		doAssert2CB.setSelected(false);
		doAssert2CB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Prefill runs only when the box is being checked and the assert field is empty. A
				// text node with value "42" gives "42"; an element, whose node value is null,
				// falls back to its tag name, for example "price".
				if (doAssert2CB.isSelected() && (assertTF.getText() == null || assertTF.getText().length() <= 0)) {
					String text = node.getNodeValue();
					if (text == null || text.length() == 0) {
						text = node.getNodeName();
					}
					// If neither value nor name gives text, an error is shown and the field stays
					// empty with the box still checked, so isEditorValid will reject it.
					if (text == null || text.length() == 0) {
						LisaGuiPanel.errorMsg(GenXMLXPathFilterInfoPanel.this, "",
								ModuleLegacy.resources.get("gui.viewxml.noattribtextortagMsg"));
						return;
					}
					assertTF.setText(text);
				}
			}
		});
		gp.add(doAssert2CB);

		assertTF = new JTextField();
		assertTF.setToolTipText(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.4"));

		assertTrueCB = new JCheckBox(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.5"));
		// Selected by default, so a new assertion is expected to be true unless the user clears
		// it.
		assertTrueCB.setSelected(true);
		assertTrueCB.setToolTipText(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.6"));
		gp.add(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.7"), assertTF, assertTrueCB);

		nodeList = new NodeListDropdown(false, true);
		gp.add(ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.8"), nodeList);

		setLayout(new BorderLayout(0, 0));
		setBorder(Borders.createGroupBox(null));
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * Is the editor input valid?
	 * 
	 * @return message to display if invalid, null if OK
	 */
	public String isEditorValid() {
		// Checks run in a fixed order and the first failure wins. For example, key "total" with
		// the assert box unchecked returns null even if the assert text and node are empty.
		if (StrUtil.isEmpty(propKeyTF.getText())) {
			return ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.9");
		}
		if (!doAssert2CB.isSelected()) {
			return null;
		}
		if (StrUtil.isEmpty(assertTF.getText())) {
			return ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.10");
		}
		if (StrUtil.isEmpty(nodeList.getCurrentNodeName())) {
			return ModuleHTTPWeb.resources.get("autogen.web.editor.GenFilterInfoPanel.str.11");
		}
		return null;
	}
}
