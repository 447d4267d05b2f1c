/*
 * Builds a Swing panel holding an output-as-XML checkbox and an on-exception step dropdown, laid
 * out with ExpressionLayout constraint strings so both line up with a label column whose width the
 * caller supplies. The getters hand the live controls to an owning editor, and the setters only
 * reassign the fields without adding the new control to the panel.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the {@link javax.swing.JPanel} responsible
 * for providing a UI for editing common fields for
 * Virtual Service Env steps when a JDBC frontend is used.
 * 
 */
public class DrdaStepEditor extends JPanel {
    private static final Log log = LogFactory.getLog(DrdaStepEditor.class);

	private JCheckBox outputAsXml;
	private NodeListDropdown errorStepDropdown;

	/**
     * Constructs the editor panel.
     * 
     * @param labelMaxWidth the label max width - used by {@link ExpressionLayout} only
     */
	public DrdaStepEditor(int labelMaxWidth) {
		super();

		try {
			this.setLayout(new ExpressionLayout());
			
			this.outputAsXml = new JCheckBox(ModuleLegacy.resources.get("vse.tcp.listen.editor.asXML"));
			this.errorStepDropdown = new NodeListDropdown(false, true);

			// The checkbox starts 4 pixels past the label column and stretches to the panel's
			// right edge; for example, a labelMaxWidth of 120 puts it at x = 124.
			this.add(outputAsXml, "name = 'outputAsXml'; " + 
		                             "x = " + (labelMaxWidth + 4) + "; " + 
									 "place: rx = parent.rx");

			// The label is at least labelMaxWidth wide and sits 4 pixels below the checkbox. Its
			// height is the taller of itself and the dropdown, which is referred to by the name it
			// gets on the next add.
			this.add(new LisaLabel(ModuleLegacy.resources.get("vse.tcp.listen.editor.on.exception")), "name = 'onExceptionStepLabel'; " + 
																			            "w = max(w, " + labelMaxWidth + "); " + 
																				        "y = outputAsXml.by + 4; " +
		                                                                                "h = max(h, onExceptionStep.h)");
			// The dropdown shares the label's row and height and fills from 4 pixels after the
			// label to the right edge.
			this.add(this.errorStepDropdown, "name = 'onExceptionStep'; " + 
											 "x = onExceptionStepLabel.rx + 4; " + 
											 "y = onExceptionStepLabel.y; " +
											 "h = onExceptionStepLabel.h; " +
                                             "place: rx = parent.rx");
			
			this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		}
		catch (Exception ex) {
            // A layout failure is logged and rethrown unchecked, so construction fails rather than
            // yielding a partly built panel.
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns null in every case, so this panel never reports a validation message.
	 */
	public String isEditorValid() {
		return null;
	}

	public JCheckBox getOutputAsXml() {
		return this.outputAsXml;
	}

	public void setOutputAsXML(JCheckBox outputAsXml) {
		this.outputAsXml = outputAsXml;
	}
	
	public NodeListDropdown getErrorStepDropdown() {
		return this.errorStepDropdown;
	}
	
	public void setErrorStepDropdown(NodeListDropdown errorStepDropdown) {
		this.errorStepDropdown = errorStepDropdown;
	}
}
