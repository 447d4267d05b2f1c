/*
 * Swing editor for CaseResponseSelectorStep that adds a store-compressed checkbox to the generic
 * switch-case editor and places a response pane beside the cases table. display copies the step's
 * flag into the checkbox and save writes it back, each after the superclass has run. The table
 * model shows each row's response text in its last column but keeps that cell uneditable, and
 * ColumnEditorSynchronizer ties the response pane to that column.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;

public class CaseResponseSelectorEditor extends SwitchCaseStepEditor<CaseResponseSelectorStep> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.CaseResponseSelectorEditor";
    /**
     * Layout constraint passed with the checkbox when it is added to the top panel.
     */
    private static final String SRC = "name = 'src'; x = matchText.x; y = el.by + 3";

    /**
     * Created in addAnyExtraComponents; display and save dereference it, so that method must run
     * before them.
     */
    private JCheckBox storeResponsesCompressed;

	@Override
	protected EntriesEditor createEntriesEditor() {
		return new CCREntriesEditor();
	}
    
    protected void addAnyExtraComponents(JPanel top) {
        // Starts checked, which matches the step's default of compressed storage.
        storeResponsesCompressed = new JCheckBox(ModuleVSE.resources.get("autogen.vse.CaseResponseSelectorEditor.str.0", new String[] {
         }), true);
        top.add(storeResponsesCompressed, SRC);
    }


    public void display() {
        super.display();
        CaseResponseSelectorController crsc = (CaseResponseSelectorController) getController();
        CaseResponseSelectorStep crss = crsc.getStep();

        storeResponsesCompressed.setSelected(crss.isStoreResponsesCompressed());
    }
    
    public void save() {
        super.save();
        CaseResponseSelectorController crsc = (CaseResponseSelectorController) getController();
        CaseResponseSelectorStep crss = crsc.getStep();
        
        crss.setStoreResponsesCompressed(storeResponsesCompressed.isSelected());
    }
    
    
	protected static class CCREntriesEditor extends EntriesEditor {

		@Override
		protected EntriesModel createEntriesModel() {
			return new CCREntriesModel();
		}

		@Override
		protected JComponent createBottom(JComponent table) {
			NetBeansEditorPanel responseEditor = createEditorPane();
			// column 5 holds the response text
			new ColumnEditorSynchronizer(entriesTable, EntriesModel.LAST_COLUMN, responseEditor);

			JComponent responsePanel = createTitledPanel(responseEditor, ModuleVSE.resources.get("autogen.vse.CaseResponseSelectorEditor.CCREntriesEditor.str.0", new String[] {
            }));

			JSplitPane sep = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, table, responsePanel);
			// Places the divider 400 pixels from the left, with the table on that side and the
			// response pane on the other.
			sep.setDividerLocation(400);
			return sep;
		}
	}
    
    protected static class CCREntriesModel extends EntriesModel {
		CCREntriesModel() {
			super(ModuleVSE.resources.get("autogen.vse.CaseResponseSelectorEditor.CCREntriesEditor.str.0", new String[] {
            }));
		}
		
		@Override
		public String getTitle() {
			return ModuleVSE.resources.get("autogen.vse.CaseResponseSelectorEditor.CCREntriesModel.str.0", new String[] {
            });
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Reads the text through getResponse, which may decompress it; each row is cast to
			// CaseCompareResponse, so the row data must hold only that type.
			if (col == LAST_COLUMN) {
				CaseCompareResponse entry = (CaseCompareResponse) getRowData().get(row);
				return entry.getResponse();
			}
			return super.getValueAt(row, col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			if (col == LAST_COLUMN) {
				return false;
			}
			return super.isCellEditable(row, col);
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// value must not be null because toString is called on it; after the entry is
			// recompressed, only the changed row is refired.
			if (col == LAST_COLUMN) {
				CaseCompareResponse entry = (CaseCompareResponse) getRowData().get(row);
				entry.setResponse(value.toString());
	            fireTableRowsUpdated(row, row);
			}
			else {
				super.setValueAt(value, row, col);
			}
		}

		public void addRow(JTable table) {
			// The no-argument constructor gives the new row the default response and the CaseEntry
			// defaults before the model is refreshed.
			CaseCompareResponse entry = new CaseCompareResponse();
			getRowData().add(entry);
            refresh();
		}
	}
}
