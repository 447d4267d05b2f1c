/*
 * Builds the Swing editor for a DataProtocolFilter: a combo box of ProtocolInfo entries, a pair of
 * request/response radio buttons, an optional base editor for the property key on top, and below
 * them whatever custom panel the chosen protocol supplies. display() runs setup() once, when
 * controller is still null, and then displayCustom() copies the filter's state into the widgets;
 * save() writes the selection and radio states back into the filter and lets the protocol and base
 * editor save their own parts. dpInstance and lastProtocolInfo cache the current protocol and the
 * last shown selection, so the change handlers can skip redrawing when nothing really changed.
 */
package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>DataProtocolFilterEditor</code> is a custom editor for the data
 * protocol interchange filter
 */
public
class DataProtocolFilterEditor extends CustomEditor
  {
    /**
     * Listen for when the Process Requests or Process Responses is changed
     */
    public static interface ProcessChangeListener
      {

        /**
         * We flipped between whether we represent requests or responses
         *
         * @param atRequest true if represents requests, false responses
         */
        public void processSideChanged(boolean atRequest);
        
      }

    /**
     * Constant linking to the class name.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.common.DataProtocolFilterEditor";

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.common.CustomDataProtocolFilterEditor");

    /**
     * Null until setup() runs, which is how display() tells a first call from later ones.
     */
    private DataProtocolFilterController controller;

    private FilterBaseInfoEditor baseEd;

    /**
     * True for the whole of display(), so focus or item events raised while the base editor fills
     * its field do not run handleSelectChangeFromPropKey.
     */
    private boolean blockSelectChange;

    private JPanel customPanel;

    private JComboBox dataProtocolName;
    private JRadioButton processRequests;
    private JRadioButton processResponses;

    /**
     * Cached protocol instance; handleDataProtocolNameChange sets it to null so the next
     * getDataProtocol call fetches a new one from the filter.
     */
    private DataProtocol dpInstance;
    /**
     * Compared with the combo selection, by identity or by equals, to decide whether a change
     * event needs a redraw.
     */
    private ProtocolInfo lastProtocolInfo;
    /**
     * Panel returned by the current protocol; swapped out in displayCustom and told of
     * request/response flips if it implements ProcessChangeListener.
     */
    private JPanel customEditor;

    /**
     * A single instance shared by both radio buttons, so setEventForwarding can remove exactly the
     * listener it added.
     */
    private ActionListener processListener;

    /**
     * Constructor for this class
     */
    public DataProtocolFilterEditor()
      {

      }

    /**
     * Builds the editor components and wires their listeners
     */
    private void setup()
      {
        // Assumes the controller is a DataProtocolFilterController; once this field is set,
        // display() skips setup on later calls.
        controller = (DataProtocolFilterController) getController();

        FilterInterface fi = controller.getFilter();

        // The property-key editor exists only for filters that support a dynamic response key;
        // otherwise baseEd stays null and display() and save() skip it.
        if (fi.supportsDynamicResponseToFilter())
          {
            baseEd = new FilterBaseInfoEditor(controller);
            baseEd.getPropKeyTF().addFocusListener(new FocusListener()
              {
                /**
                 * Focus gained in property key
                 * @param e
                 *
                 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
                 */
                @Override
                public void focusGained(FocusEvent e)
                  {
                    
                  }
    
                /**
                 * Focus lost
                 * @param e
                 *
                 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
                 */
                @Override
                public void focusLost(FocusEvent e)
                  {
                    // Leaving the key field after typing counts as committing the new key.
                    handleSelectChangeFromPropKey();
                  }
              });
            baseEd.getPropKeyTF().addItemListener(new ItemListener()
              {
                /**
                 * @param e
                 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
                 */
                @Override
                public void itemStateChanged(ItemEvent e)
                  {
                    // A selection change raises one event for the deselected item and one for the
                    // selected item; acting only on SELECTED runs the handler once per change.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                      {
                        handleSelectChangeFromPropKey();
                      }
                  }
              });
          }

        dataProtocolName = new JComboBox(ProtocolInfo.getDataProtocolInfos(true));
        // Requests start selected, which matches the filter's own default of processRequests true
        // and processResponses false.
        processRequests = new JRadioButton(DataProtocolFilter.PROCESS_REQUESTS_PARAM_DESC, true);
        processResponses = new JRadioButton(DataProtocolFilter.PROCESS_RESPONSES_PARAM_DESC, false);

        processListener = new ActionListener()
          {
    
            /**
             * Switch between process requests or responses
             * @param event 
             *
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent event)
              {
                // The flag passed on is true when the requests side is now selected and false for
                // responses.
                if (customEditor instanceof ProcessChangeListener)
                  {
                    ((ProcessChangeListener)customEditor).processSideChanged(processRequests.isSelected());
                  }
              }
          };
          
        // Grouping makes the two radios exclusive, so the filter never receives both flags set.
        ButtonGroup group = new ButtonGroup();
        group.add(processRequests);
        group.add(processResponses);
        setLayout(new BorderLayout(0, 0));

        GridPanel gp = new GridPanel();
        gp.add(DataProtocolFilter.DATAPROTO_PARAM_DESC, dataProtocolName);
        gp.add(processRequests);
        gp.add(processResponses);
        
        dataProtocolName.addActionListener(new ActionListener()
          {
            /**
             * Select another data protocol
             * @param event 
             *
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent event)
              {
                handleDataProtocolNameChange();
              }
          });
        
        customPanel = new JPanel(new BorderLayout(0, 0));
        customPanel.add(gp.getPanel(), BorderLayout.NORTH);
        
        add(customPanel, BorderLayout.CENTER);
        
        setEventForwarding(true);
      }

    /**
     * Turn on or off the process request/response event forwarding
     * 
     * @param activate whether to turn on/off
     */
    private void setEventForwarding(boolean activate)
      {
        if (activate)
          {
            processRequests.addActionListener(processListener);
            processResponses.addActionListener(processListener);
          }
        else
          {
            processRequests.removeActionListener(processListener);
            processResponses.removeActionListener(processListener);
          }
      }
    
    /**
     * Returns the created data protocol plugin instance
     *
     * @return DataProtocol
     */
    private DataProtocol getDataProtocol()
      {
        // Fetched once from the filter and kept; save() may replace it with the filter's new
        // instance.
        if (dpInstance == null)
          {
            DataProtocolFilter filter = controller.getFilter();
            try
              {
                dpInstance = filter.getDataProtocolInstance();
              }
            catch (ClassNotFoundException cnfe)
              {
                // ignore, will be checked in other methods
              }
            // Stays null when the filter has no class name or the class cannot be found, because
            // the exception above is swallowed.
            lastProtocolInfo = dpInstance != null ? ProtocolInfo.getProtocolInfo(dpInstance.getClass().getName()) : null;
          }

        return dpInstance;
      }

    /**
     * {@inheritDoc}
     * 
     * @see com.obvelor.lisa.editor.CustomEditor#display()
     */
    public void display()
      {
        blockSelectChange = true;
        if (controller == null)
          {
            setup();
          }
        if (baseEd != null)
          {
            // Added again on every display; Swing's add first removes a component from its current
            // parent, so it is not duplicated.
            add(baseEd, BorderLayout.NORTH);
            baseEd.display();
          }

        displayCustom();

        blockSelectChange = false;
      }

    /**
     * Displays the data protocol custom panel
     */
    private void displayCustom()
      {
        DataProtocol protocol = getDataProtocol();
        
        if (customEditor != null)
          {
            // The old protocol panel must go before a new one is added to CENTER, or a switch
            // between protocols would leave the previous panel in the container.
            customPanel.remove(customEditor);
          }
        if (protocol != null)
          { // set the selected item and get their custom editor added
            // Any action event this raises reaches handleDataProtocolNameChange, which returns
            // early when getDataProtocol has just set lastProtocolInfo to an equal entry.
            dataProtocolName.setSelectedItem(ProtocolInfo.getProtocolInfo(protocol.getClass().getName()));
            
            // May be null, in which case only the grid of common fields is shown.
            customEditor = protocol.getCustomEditor(getController());
            if (customEditor != null)
              {
                customPanel.add(customEditor, BorderLayout.CENTER);
              }
        
            protocol.display();
          }

        DataProtocolFilter filter = controller.getFilter();
        // The radios are set from the filter's stored flags while the forwarding listener is
        // detached, then it is attached again.
        setEventForwarding(false);
        processRequests.setSelected(filter.isProcessRequests());
        processResponses.setSelected(filter.isProcessResponses());
        setEventForwarding(true);

        // Revalidate and repaint are needed after swapping child components, or the layout keeps
        // showing the old panel.
        customPanel.revalidate();
        customPanel.repaint();
        
        // Records what is now shown, so later change events compare against it; this is null when
        // nothing is selected.
        lastProtocolInfo = (ProtocolInfo) dataProtocolName.getSelectedItem();
      }

    /**
     * If the custom editor has validation method, then call it
     *
     * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
     */
    @Override
    public String isEditorValid()
      {
        final ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();
        if (info == null)
          {
            // With no protocol chosen, the editor reports a localized error instead of asking any
            // protocol.
            return ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilterEditor.str.0");
          }
        
        if (getDataProtocol() != null)
          {
            // The protocol's own check decides; a non-null message is passed back and null means
            // the editor is valid.
            String message = getDataProtocol().isEditorValid();
            if (message != null)
              {
                return message;
              }
          }
        
        return null;
      }

    /**
     * Stores all the data from GUI in the filter
     *
     * <br>{@inheritDoc}
     *
     * @see com.obvelor.lisa.editor.CustomEditor#save()
     */
    @SuppressWarnings("BC")
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"BC_IMPOSSIBLE_CAST", "BC_VACUOUS_INSTANCEOF", "BC_IMPOSSIBLE_INSTANCEOF"},justification="I know what I'm doing")
    @Override
    public void save()
      {
        DataProtocolFilter filter = controller.getFilter();
        ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();
        // The class name is set first so the following getDataProtocolInstance call builds a new
        // instance when the chosen class differs from the current one.
        filter.setDataProtocol(info == null ? null : info.getClassName());
        try
          {
            // If the class cannot be loaded, dpInstance keeps its previous value.
            dpInstance = filter.getDataProtocolInstance(); // potential replacement
          }
        catch (ClassNotFoundException cnfe)
          {
            // ignore, will be checked in other methods
          }
        if (dpInstance != null)
          {
            dpInstance.save();
          }
        // baseEd exists only for filters with a dynamic response key.
        if (baseEd != null)
          {
            baseEd.save();
          }
        
        // Because the radios share a group, at most one of these two flags ends up true.
        filter.setProcessRequests(processRequests.isSelected());
        filter.setProcessResponses(processResponses.isSelected());
      }

    /**
     * If changing the property key changes the selected data protocol, redisplay
     *
     */
    private void handleSelectChangeFromPropKey()
      {
        if (blockSelectChange)
          {
            return;
          }
        // The typed key goes to the controller before the comparison, so it is stored even when no
        // redraw follows.
        controller.setValueToFilterPropKey(baseEd.getPropKeyTF().getText());

        // The identity test covers both values being null; equals covers distinct but equal
        // ProtocolInfo objects, e.g. one fetched by class name and one held by the combo.
        if (lastProtocolInfo == dataProtocolName.getSelectedItem()
            || (lastProtocolInfo != null && lastProtocolInfo.equals(dataProtocolName.getSelectedItem())))
          { // nothing has changed
            return;
          }

        displayCustom();
      }

    /**
     * Handle when the type is changed
     */
    private void handleDataProtocolNameChange()
      {
        ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();
        if (lastProtocolInfo == dataProtocolName.getSelectedItem()
            || (lastProtocolInfo != null && lastProtocolInfo.equals(dataProtocolName.getSelectedItem())))
          { // nothing has changed
            return;
          }

        // The controller's parameter list gets its dataProtocol entry replaced with the new class
        // name, or null when nothing is selected.
        ParameterList parameters = controller.getParameters();

        if (parameters != null)
          {
            parameters.removeParameter(DataProtocolFilter.DATAPROTO_PARAM);
            parameters.addParameter(new Parameter(DataProtocolFilter.DATAPROTO_PARAM_DESC,
                                                  DataProtocolFilter.DATAPROTO_PARAM,
                                                  info != null ? info.getClassName() : null,
                                                  String.class));
          }

        // Cleared so that displayCustom, through getDataProtocol, asks the filter for an instance
        // of the new class and updates lastProtocolInfo.
        dpInstance = null; // so that we create a new one
        DataProtocolFilter filter = controller.getFilter();
        // The filter creates the new instance lazily; with a null name, getDataProtocolInstance
        // drops its old instance.
        filter.setDataProtocol(info == null ? null : info.getClassName()); // This will clear out and set any new data protocol
        
        displayCustom();
      }

  }
