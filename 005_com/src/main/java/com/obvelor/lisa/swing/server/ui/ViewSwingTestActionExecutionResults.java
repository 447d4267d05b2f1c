package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.SwingTestActionExecutionResults;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoImagePanel;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoPropertiesPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * ViewSwingTestActionExecutionResults
 * Description: This class is used to display the results from 
 * the execution of a swing test action including the following:
 * <ul>
 * <li> Component image for the target component immediately after
 *      the test action was executed.  
 * <li> Component properties snapshot of the target component immediately
 *      after the test action was executed.
 * </ul>        
 */

public class ViewSwingTestActionExecutionResults extends ViewResultsPanel {
	
	private SwingTestActionExecutionResults executionResults;

	public ViewSwingTestActionExecutionResults(ViewResultMasterPanel masterPanel) {
		super(masterPanel);
	}

	/**
	 * Requires setResult to have been called first, since executionResults is read without a
	 * check. removeAll lets display be called again without duplicating the content.
	 */
	public void display() {
		
		this.removeAll();
		this.setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		// Create the label.
		JLabel messageLabel = new JLabel("<html>This response includes a component image and a snapshot of the component properties immediately after the test action was executed.</html>");
		contentPanel.add(messageLabel, constraints);
		contentPanel.add(Box.createVerticalStrut(14), constraints);

		// A null componentInfo still builds the view: the titles drop the "for ..." part, and a
		// null image and null properties are passed to the panels.
		ComponentInfo componentInfo = executionResults.getComponentInfo();
		
		// Create the image panel and add it at the top left...
		ComponentInfoImagePanel imagePanel = new ComponentInfoImagePanel();
		String imagePanelLabelText = "Component image";
		if (componentInfo != null) {
			imagePanelLabelText += " for " + componentInfo.getComponentId();
		}
		imagePanelLabelText += ":";
		imagePanel.setLabelText(imagePanelLabelText);
		imagePanel.setBorder(null);
		imagePanel.setComponentImage(componentInfo != null ? componentInfo.getComponentImage() : null);
		
		constraints.fill = GridBagConstraints.NONE;
		// The image takes a single cell at natural size. The stretching horizontal strut after it
		// ends the row and keeps the image at the left.
		constraints.gridwidth = 1;
		contentPanel.add(imagePanel, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		// Horizontal strut
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		contentPanel.add(Box.createHorizontalStrut(5), constraints);

		// Vertical strut
		constraints.weightx = 0;
		contentPanel.add(Box.createVerticalStrut(14), constraints);

		// Create the properties panel and add it under the image panel...
		ComponentInfoPropertiesPanel infoPropertiesPanel = new ComponentInfoPropertiesPanel();
		String borderTitle = "Component properties";
		if (componentInfo != null) {
			borderTitle += " for " + componentInfo.getComponentId();
		}
		infoPropertiesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(borderTitle), BorderFactory.createEmptyBorder(10,10,10,10)));
		infoPropertiesPanel.setComponentProperties(componentInfo != null ? componentInfo.getComponentProperties() : null);

		// The properties panel is the only part with vertical weight, so it takes all extra height
		// when the view is resized.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		contentPanel.add(infoPropertiesPanel, constraints);

		// Add a vertical strut at the bottom to force proper spacing when the panel
		// is resized.
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.BOTH;
		contentPanel.add(Box.createVerticalStrut(0), constraints);

		JPanel titlePanel = ClientUtils.getTitlePanel("Swing Test Action Response");
		add(titlePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Anything other than SwingTestActionExecutionResults, null included, is rejected. A valid
	 * result is only stored; display must be called to show it.
	 */
	public void setResult(Object object) {
		if (!(object instanceof SwingTestActionExecutionResults)) {
			throw new IllegalArgumentException("Result object must be of type SwingTestActionExecutionResults.");
		} else {
			this.executionResults = (SwingTestActionExecutionResults)object;
		}
	}

	protected void setup() {
	}
}
