/*
 * Builds the second JMS recording wizard step, where the user gathers one or more response
 * destinations into a table before moving on. setup() builds the destination fields, an add
 * button, and tabs holding the destination table and the connection panel. In PROXY mode it also
 * adds a proxy field and a checkbox that clears and disables both name fields. Each add, from the
 * button or the table, goes through the same validation and appends a JmsDestinationProperties to
 * the shared respDestinations list shown by the table model. save() requires at least one entry
 * and hands the whole list to the handler.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedBackTableModel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visual panel to display to the user when wizard opened
 */
@SuppressWarnings({ "deprecation", "deprecation" })
public class JmsVSEWizardStep2Panel extends JmsVSEWizardPanel implements BrandedTableHandler{
	static protected final Log log = LogFactory.getLog(JmsVSEWizardStep2Panel.class);
	// Icon button that adds the current field values as a response destination; it is placed
	// beside the type selector in every mode.
	protected JButton addDestB;
	public JmsVSEWizardStep2Panel(RecordingWizard wizard, final JmsProtocolHandler protocolHandler) {
		super(wizard, protocolHandler, 2);
	}

    // Unlike the first step, this layout puts the fields above the table (NORTH) and the tabs in
    // the centre, with the tab strip at the bottom.
    protected void setup() {
    	liveDestinationCB = new PrefillCombo("JmsVSE.rec.destination2",
    			null,
    			LisaPrefs.getLisaPrefsObj(),
    			true,
    			null);	
    	proxyDestinationCB = new PrefillCombo("JmsVSE.forward2.destination2",
    			null,
    			LisaPrefs.getLisaPrefsObj(),
    			true,
    			null);	
        // main panel
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        RecordingMode mode = this.protocolHandler.getRecordingMode();

    	GridPanel gp = new GridPanel();
    	addDestB = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.2",new String[]{}),
    			ModuleLegacy.resources.getIcon("icon.plus-light"),
    			new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						addResponseDestination();						
					}});   
        // Only PROXY mode shows the proxy destination field and the checkbox; other modes show the
        // live name and type.
        if ( mode == RecordingMode.PROXY ) {
        	header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.rsp.forward.strategy.header"), true);
        	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.3",new String[]{}), liveDestinationCB.getComponent());
        	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.3",new String[]{}),  destTypeCB, addDestB);
        	gp.add(destEnableTempCB);
            // Checking the box clears both names and disables them; unchecking re-enables them but
            // leaves them empty, so any earlier text is lost.
            destEnableTempCB.addActionListener(new ActionListener(){
            	public void actionPerformed(ActionEvent e) {
            		liveDestinationCB.setSelectedItem("");
            		liveDestinationCB.setEnabled(!destEnableTempCB.isSelected());
            		proxyDestinationCB.setSelectedItem("");
            		proxyDestinationCB.setEnabled(!destEnableTempCB.isSelected());
            	}});
        	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.2",new String[]{}), proxyDestinationCB.getComponent());    
        }
        else {
        	header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header"), true);
        	gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), liveDestinationCB.getComponent());
        	gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"),  destTypeCB, addDestB);
        }
        // Added in every mode; addResponseDestination(dp) reads it to mark one entry for unknown
        // responses.
        gp.add(use4UnknownResponse);
        this.add(gp.getPanel(), BorderLayout.NORTH);
        
        // The model is built over the same respDestinations list that add and delete change, so
        // edits must be followed by a model refresh to show in the table.
        destTableModel = new DestinationFeedBackTableModel(respDestinations);
        
        destinationTable = new BrandedTable(this, destTableModel, true, 
        		ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.4",new String[]{}));
        destinationTable.getTable().setDefaultRenderer(String.class, new DestinationFeedbackExtendedTableCellRenderer());
        destinationTable.getTable().setDefaultRenderer(DestinationProperties.class, new DestinationFeedbackExtendedTableCellRenderer());
        // Only delete is enabled on the table's buttons; up and down stay disabled, matching the
        // empty move handlers below.
        destinationTable.getDelAction().setEnabled(true);
        destinationTable.getDownAction().setEnabled(false);
        destinationTable.getUpAction().setEnabled(false);
        destinationTable.getButtonPanel().setEnabled(true);
        
        JTabbedPane jt = new JTabbedPane(SwingConstants.BOTTOM);

        jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.5",new String[]{}), destinationTable);
        jt
                .add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.6",new String[]{}),
                                                getJmsConnectionPanel());

        this.add(jt, BorderLayout.CENTER);
    }

    // Unlike the first step, connection values are reloaded from preferences every time the step
    // is shown, whatever the fields hold.
    public void activate() {
    	if (this.protocolHandler.isSkipDestinationSteps()) {
    		wizard.skipMe();
    		return;
    	}

    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				liveDestinationCB.requestFocus();
				
				JmsDestinationProperties dp = connectionPanel.readFromPreferences();
				if (dp != null)
					connectionPanel.readFromDestinationProperties(dp);
				wizard.toFront();
			}
		});
       
    }
    
    // Validates the fields and builds one response entry. When the temp checkbox is selected all
    // checks are skipped, so an entry with empty names is accepted. With it clear, the live name
    // is required, and the proxy name is required only in PROXY mode. Example: outside PROXY mode
    // with live name filled and proxy name empty, no error is raised and the proxy entry gets an
    // empty destination.
    protected void addResponseDestination() {
       	String message = null;
        if (!destEnableTempCB.isSelected()) {
        	if (StrUtil.isEmpty(liveDestinationCB.getText()))
            	message = ModuleVSE.resources.get("vse.recorder.messaging.bad.response.live.dest");
        	else
           	if (protocolHandler.getRecordingMode() == RecordingMode.PROXY && StrUtil.isEmpty(proxyDestinationCB.getText()))
            	message = ModuleVSE.resources.get("vse.recorder.messaging.bad.response.proxy.dest");   		
        }
        if (message == null) {
        	JmsDestinationProperties dp = new JmsDestinationProperties();
        	connectionPanel.writeToDestinationProperties(dp);
        	dp.setDestination(liveDestinationCB.getText());
        	dp.setDestinationTypeEnum((JMSNode.DestinationType)destTypeCB.getSelectedItem());
            // False marks this entry as a response destination, where the first step sets true for
            // its request entry.
            dp.setRequestDestination(false);
        	// This fills in a proxy entry when the new object has none, so the cast and calls
        	// below have one to write to.
        	if (dp.getProxyDestination() == null) {
        		dp.setProxyDestination(new JmsDestinationProperties());
        	}
        	connectionPanel.writeToDestinationProperties((JmsDestinationProperties)dp.getProxyDestination());
	        dp.getProxyDestination().setDestination(proxyDestinationCB.getText());
	        dp.getProxyDestination().setDestinationTypeEnum((JMSNode.DestinationType)destTypeCB.getSelectedItem());
	        // The temp flag is stored on each entry, so a list can mix named and temp
	        // destinations.
	        dp.setTemp(destEnableTempCB.isSelected());
        	dp.setUseCorrelationID4SessionTracking(protocolHandler.isUseCorrelationID4SessionTracking());
        	dp.setUseMessageID4SessionTracking(protocolHandler.isUseMessageID4SessionTracking());
        	dp.setTransactionTracking(protocolHandler.getTransactionTracking());
        	addResponseDestination(dp);
        }
        else
           	LisaGuiPanel.errorMsg(this, 
      				VSERecorderAction.TITLE,
      				message);
	}
	
    
    // Appends to the list, refreshes the model, and, when the checkbox is ticked, registers this
    // entry as the handler's unknown-response destination. The box is then cleared, so a later add
    // does not replace that choice unless the user ticks it again.
    protected void addResponseDestination(JmsDestinationProperties dp) {
    	this.respDestinations.add(dp);
    	this.destTableModel.setDestinations(this.respDestinations, true);
    	if (this.use4UnknownResponse.isSelected())
    		this.protocolHandler.setUnKnownResponseDestinationInfo(dp);
    	this.use4UnknownResponse.setSelected(false);
    }
    
    // With an empty list it shows an error and returns false; otherwise it passes the list with a
    // null request side, leaving the request entry set by the first step.
    public boolean save() {
       	String message = null;
        
        if (respDestinations.size() < 1)
        	 message = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.7",new String[]{});

        if (message == null) {
        	// The list object itself is passed, not a copy made here, so later changes in this
        	// panel act on the same list.
        	this.protocolHandler.configure(null, respDestinations);
        	return true;
        }
        LisaGuiPanel.errorMsg(this, 
   				VSERecorderAction.TITLE,
   				message);
        return false;
    }	

	// The table's add action runs the same validation as the add button.
	public void addRow(JTable currentOfTable) {
		addResponseDestination();
	}

	// Removes by the table's selected row index, which lines up with the list because the model
	// shows respDestinations in list order.
	public void delRow(JTable currentOfTable) {
		int row = currentOfTable.getSelectedRow();
		respDestinations.remove(row);
		destTableModel.refresh();
	}

	// Reordering does nothing; the up and down actions are disabled in setup().
	public void moveRowUp(JTable currentOfTable) {
	}

	public void moveRowDown(JTable currentOfTable) {
	}

	public void dblClick(JTable onTable, int row, int col) {
	}    

}
