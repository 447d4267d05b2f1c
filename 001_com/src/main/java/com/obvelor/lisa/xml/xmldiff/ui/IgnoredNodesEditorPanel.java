/*
 * Panel that shows an instruction label above a table for editing a list of XPath strings, backed
 * by an IgnoredNodesTableModel. Each change to the model is announced again as an "ignoredXPaths"
 * property change carrying the model's current list, so a parent can listen to the panel instead
 * of the model. Enabling or disabling the panel passes down to the table and its add, delete, up
 * and down actions, and the row popup is suppressed while the table is disabled.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.util.swing.ActionManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This panel is used to edit ignored nodes for performing the XML diff process. You should specify
 * only one XPath expression per row.
 * 
 */

public class IgnoredNodesEditorPanel extends JPanel {
    private static final int    PREFERRED_WIDTH  = 250;
    private static final int    PREFERRED_HEIGHT = 200;

    private String                instructionsText;
    private IgnoredNodesTableModel ignoredNodesTableModel;
    private BrandedTable ignoredNodesTablePanel;

    public IgnoredNodesEditorPanel(String instructionsText) {
        this.instructionsText = instructionsText;
        initComponents();
    }

    private void initComponents() {
        setBorder(null);
        setLayout(new BorderLayout(5, 5));

        // Only the width is forced to 250; the height still comes from the label's own text, so
        // long instructions do not widen the panel.
        JLabel instructionsLabel = new JLabel(instructionsText) {
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                preferredSize.width = PREFERRED_WIDTH;
                return preferredSize;
            }
        };
        add(instructionsLabel, BorderLayout.NORTH);

        ignoredNodesTableModel = new IgnoredNodesTableModel();
        ignoredNodesTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent tableModelEvent) {
                // The old value is null, so the event is never dropped as unchanged; the new value
                // is the model's live list, not a copy.
                firePropertyChange("ignoredXPaths", 
                                   null, 
                                   ignoredNodesTableModel.getIgnoredNodeXPaths());
            }
        });
        ignoredNodesTablePanel = new BrandedTable(ignoredNodesTableModel, ignoredNodesTableModel, true, null) {
        	@Override
        	public Dimension getPreferredSize()
        	{
        		return new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        	}
        	
        	@Override
        	public void setEnabled(boolean enabled)
        	{
        		super.setEnabled(enabled);
        		
        		getTable().setEnabled(enabled);
        		addAction.setEnabled(enabled);
        		delAction.setEnabled(enabled);
        		upAction.setEnabled(enabled);
        		downAction.setEnabled(enabled);
        	}
        	
        	// Wraps the manager so that right-click popups do nothing while the table is disabled,
        	// matching the disabled actions.
        	protected ActionManager createActionManager(final JTable table)
        	{
        		return new ActionManager(table, true)
                {
                    @Override
                    public void doPopup(MouseEvent mouseEvent)
                    {
                        if( table.isEnabled() )
                            super.doPopup(mouseEvent);
                    }
                };
        	}
        };

        add(ignoredNodesTablePanel, BorderLayout.CENTER);
    }

    /**
     * The model copies the given list, so later changes the caller makes to it do not reach the
     * table.
     */
    public void setIgnoredNodeXPaths(List<String> ignoredXPathsList) {
        ignoredNodesTableModel.setIgnoredNodeXPaths(ignoredXPathsList);
    }

    public List<String> getIgnoredNodeXPaths() {
        return ignoredNodesTableModel.getIgnoredNodeXPaths();
    }

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		ignoredNodesTablePanel.setEnabled(enabled);
	}
    
}
