package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * <code>DataProtocolDynamicEditor</code> is a parameter list editor widget
 * for data protocol parameters
 */
public
class DataProtocolDynamicEditor extends JPanel
  {
    /**
     * Table panel that edits the parameters
     */
    protected ParametersJTablePanel table = null;

    /**
     * Constructor for this class
     */
    public DataProtocolDynamicEditor()
      {
        // Zero gaps let the table fill the whole panel.
        setLayout(new BorderLayout(0, 0));

        ParameterList pl = new ParameterList();
        // Seeds the table with one example row so a new editor is never blank.
        pl.addParameter(new Parameter("default", "value")); //NOI18N

        table = new ParametersJTablePanel(pl, true);
        table.setPopupCommandsEnabled(true);
        add(table, BorderLayout.CENTER);
      }

    /**
     * Constructor for this class
     *
     * @param pl ParameterList
     */
    public DataProtocolDynamicEditor(ParameterList pl)
      {
        setLayout(new BorderLayout(0, 0));
        table = new ParametersJTablePanel(pl, true);
        table.setPopupCommandsEnabled(true);
        add(table, BorderLayout.CENTER);
      }

    /**
     * Sets the parameters for this editor
     *
     * @param pl the parameter list to set
     */
    public void setParameters(ParameterList pl)
      {
        // Builds the table lazily, so this also works on an instance whose table was never
        // created.
        if (table == null)
          {
            table = new ParametersJTablePanel(true);
            table.setPopupCommandsEnabled(true);
            setLayout(new BorderLayout(0, 0));
            add(table, BorderLayout.CENTER);
          }
        table.setParameters(pl);
      }

    /**
     * Returns all parameters, including new ones
     *
     * @return parameter list
     */
    public ParameterList getParameters()
      {
        // Returns the table model's current rows, which include rows added through the popup
        // commands.
        if (table != null)
          {
            return table.getTableModel().getParameters();
          }
        else
          {
            return null;
          }
      }

    /**
     * For compatibility with other editor panels
     *
     * @return NULL, because all is well
     *
     * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
     */
    public String isEditorValid()
      {
        // Null means valid; this editor has nothing of its own to check.
        return null;
      }
  }
