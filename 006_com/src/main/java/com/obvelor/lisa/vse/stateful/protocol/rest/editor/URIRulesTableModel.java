/*
 * Swing table model that shows REST URI rules in one editable column and keeps that list in step
 * with a RestUrlAnalyser. loadRules must run before rows are read or edited: until then the row
 * count is zero and the other accessors would fail on the null list. Each edit, add, delete or
 * move goes to the analyser first and then to the local list, so both keep the rules in the same
 * order by index. Each entry carries a cached list of matching traffic, and an edit invalidates
 * that cache for the edited row and every later row. Selection changes go through the editor given
 * to setEditor, which must be set before any edit, add or delete.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrlAnalyser;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

public final class URIRulesTableModel extends AbstractTableModel implements BrandedTableHandler {
    private static final long serialVersionUID = 1L;
    /**
     * Rules in table row order; null until loadRules runs.
     */
    private List<RuleAndTraffic> mRules;
    /**
     * Used as the owner of the input and invalid-rule dialogs.
     */
    private JPanel mParent;
    private RestDataProtocolEditor mEditor;
    private RestUrlAnalyser mAnalyser;

    /** A rule together with the cached recorded traffic that matches it. */
    public class RuleAndTraffic {
        /**
         * The parsed rule whose URL text is the row's single cell.
         */
        private RestUrl rule;
        /**
         * Cached traffic lines matched by this rule; null when invalidated.
         */
        private List<String> matchingTraffic;
        /**
         * Kept apart from the null check on the list, so an empty but valid match list can be told
         * from a stale one.
         */
        private boolean matchingTrafficValid = false;

        public RestUrl getRule() {
            return rule;
        }

        /**
         * Returns this so that creation and assignment can be chained, as addRow does.
         */
        public RuleAndTraffic setRule(RestUrl rule) {
            this.rule = rule;
            return this;
        }

        public List<String> getMatchingTraffic() {
            return matchingTraffic;
        }

        public boolean getIsTrafficValid() {
            return matchingTrafficValid;
        }

        public void setIsMatchingTrafficValid(boolean bValid) {
            this.matchingTrafficValid = bValid;
        }

        public void setMatchingTraffic(List<String> matches) {
            this.matchingTraffic = matches;
        }

        /**
         * Marks the cache as stale by dropping the list and clearing the flag together.
         */
        public void InvalidateTraffic() {
            matchingTraffic = null;
            matchingTrafficValid = false;
        }
    }

    public URIRulesTableModel(JPanel parent, RestUrlAnalyser analyser) {
        mParent = parent;
        mAnalyser = analyser;
    }

    public RestUrl getRule(int nSelectedRule) {
        return mRules.get(nSelectedRule).getRule();
    }
    
    public RuleAndTraffic getRuleAndTraffic(int nSelectedRule) {
        return mRules.get(nSelectedRule);
    }

    /**
     * Replaces the whole list, with every entry starting without traffic and flagged invalid; no
     * table event is fired here.
     */
    public void loadRules(final List<RestUrl> urls) {
        mRules = new LinkedList<RuleAndTraffic>();
        for (RestUrl url : urls) {
            RuleAndTraffic rat = new RuleAndTraffic();
            rat.setIsMatchingTrafficValid(false);
            rat.setRule(url);            
            mRules.add(rat);
        }
    }
    
    public void setEditor(RestDataProtocolEditor editor) {
        mEditor = editor;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Only column 0 exists; any other index yields null.
        switch (columnIndex) {
            case 0:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Header text comes from the module resource bundle.
                return ModuleVSE.resources.get("HTTPRestDPH.editor.URIRulesTable.columnTitle");
            default:
                return null;
        }
    }

    @Override
    public int getRowCount() {
        // Zero rows before loadRules, so a table can be shown before rules arrive.
        if (mRules != null)
            return mRules.size();
        else
            return 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // The cell shows the rule's URL text.
                return mRules.get(rowIndex).getRule().getUrl();
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
       if (columnIndex == 0)
          return true;
       
       return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
       // Non-string values and other columns are ignored.
       if (aValue instanceof String && columnIndex ==0) {
          
          // The old URL is read before anything changes, because the analyser finds the rule to
          // replace by that text.
          final String sOldValue = mRules.get(rowIndex).getRule().getUrl();
          final String sNewValue = (String)aValue;
          final int nIndex = rowIndex;
          
          // If the analyser rejects the new text, only a dialog is shown and the local entry keeps
          // its old rule.
          if (!mAnalyser.updateRule(sOldValue, sNewValue)) {
             URIEditorUtils.InvalidRuleDialog(mParent);
          }
          else {
             // A fresh RestUrl is built from the new text rather than altering the old one.
             mRules.get(rowIndex).rule = RestUrl.createRule(sNewValue);
             // traffic matched by this rule and all later ones may have changed
             for (int nRow = rowIndex; nRow < mRules.size(); nRow++)
                mRules.get(nRow).InvalidateTraffic();
                             
             // Runs on the event queue after the current event handling finishes, then reselects
             // the edited row so the editor reloads it.
             SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                   mEditor.setSelectedRule(-1); //force the change
                   mEditor.getRulesTable().getTable().setRowSelectionInterval(nIndex, nIndex);
                   mEditor.newRuleSelected(nIndex);
                   fireTableCellUpdated(nIndex, 0);   //update row and param values                  
                }});
          }
       }
    }

    /**
     * The analyser deletes by the rule's string form, while the local list removes this exact
     * entry; no table event is fired here.
     */
    public void deleteRule(RuleAndTraffic rat) {
        mAnalyser.deleteRule(rat.getRule().toString());
        mRules.remove(rat);
    }

    /**
     * Keeps prompting until a rule is accepted or the input is empty or cancelled. For example,
     * text "x" rejected by the analyser shows the invalid-rule dialog and reopens the prompt
     * pre-filled with "x".
     */
    public void addRow(final JTable currentOfTable) {
       String sInitialValue = "";
       boolean bValid = false;
       while (!bValid) {
          String s = (String)JOptionPane.showInputDialog(mParent, 
                ModuleVSE.resources.get("HTTPRestDPH.editor.NewRuleDialog.Info1") +
                ModuleVSE.resources.get("HTTPRestDPH.editor.NewRuleDialog.Info2"),
                ModuleVSE.resources.get("HTTPRestDPH.editor.NewRuleDialog.Title"),
                 JOptionPane.PLAIN_MESSAGE,
                 UIManager.getIcon("OptionPane.informationIcon"), null, sInitialValue);
          
          if (s!=null && s.length() > 0) {

             // The new row is appended, so its index is the size before the add.
             final int nIndex = mRules.size();
             if (!mAnalyser.addRule(s)) {
                URIEditorUtils.InvalidRuleDialog(mParent);
                sInitialValue = s;
             } else {
                // The new entry starts with the traffic flag at its default of false.
                mRules.add(new RuleAndTraffic().setRule(RestUrl.createRule(s)));
                bValid = true;
                
                // The deferred part resets the editor's selected rule and clears the table
                // selection.
                SwingUtilities.invokeLater(new Runnable() {
                   @Override
                   public void run() {
                      mEditor.setSelectedRule(-1); //force the change
                      mEditor.getRulesTable().getTable().clearSelection();
                      fireTableRowsInserted(nIndex, nIndex);
                   }});   
                fireTableRowsInserted(nIndex, nIndex);
             }
          } else {
             bValid = true; //user entered nothing, set valid to break out of loop.
          }
       }
    }

    /**
     * Only the lead selected row is deleted; -1 means nothing is selected.
     */
    public void delRow(JTable currentOfTable) {
       int nSelected = currentOfTable.getSelectedRow();
       if (nSelected > -1) {
           RuleAndTraffic rat = mRules.get(nSelected);
          deleteRule(rat);
          
          mEditor.setSelectedRule(-1);
          // The row above becomes selected. For example, deleting row 0 with two rules left
          // selects the new row 0; deleting the only rule leaves -1, so the selection is cleared.
          int nNextSelection = nSelected - 1;
          if (nNextSelection < 0 && mRules.size() > 0)
             nNextSelection = 0;
          
          if (nNextSelection > -1) {
             mEditor.getRulesTable().getTable().setRowSelectionInterval(nNextSelection, nNextSelection);
          } else {
             mEditor.getRulesTable().getTable().clearSelection();
          }
               
          //this must be done after we've had a chance to set the selected rule 
          fireTableRowsDeleted(nSelected, nSelected);    
       } 
    }

    /**
     * Acts only when exactly one row is selected: the analyser moves first, then the entry is
     * removed and reinserted one index earlier, and the selection follows it, for example from row
     * 2 to row 1. No table event is fired here.
     */
    public void moveRowUp(JTable table) {
       int[] nSelectedRows = table.getSelectedRows();
       
       if(nSelectedRows != null && nSelectedRows.length == 1) {
          mAnalyser.moveUp(nSelectedRows[0]);
          
          RuleAndTraffic rat = mRules.remove(nSelectedRows[0]);
          mRules.add(nSelectedRows[0] - 1, rat);
          
          table.removeRowSelectionInterval(nSelectedRows[0], nSelectedRows[0]);
          table.addRowSelectionInterval(nSelectedRows[0] - 1, nSelectedRows[0] - 1);
          
       }
    }

    /**
     * Mirror of moveRowUp, reinserting the entry one index later, so row 1 becomes row 2 and stays
     * selected.
     */
    public void moveRowDown(JTable table) {
       int[] nSelectedRows = table.getSelectedRows();
       
       if(nSelectedRows != null && nSelectedRows.length == 1) {
          mAnalyser.moveDown(nSelectedRows[0]);
          
          RuleAndTraffic rat = mRules.remove(nSelectedRows[0]);
          mRules.add(nSelectedRows[0] + 1, rat);
          
          table.removeRowSelectionInterval(nSelectedRows[0], nSelectedRows[0]);
          table.addRowSelectionInterval(nSelectedRows[0] + 1, nSelectedRows[0] + 1);
          
       }
    }
    /**
     * Double clicks have no effect on this table.
     */
    public void dblClick(JTable onTable, int row, int col) {
        
    }
}
