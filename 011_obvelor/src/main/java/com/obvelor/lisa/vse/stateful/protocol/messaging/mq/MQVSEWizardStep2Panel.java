/*
 * Collects the response destinations for an MQ recording wizard step and hands them to the
 * protocol handler. setup builds a form whose fields depend on the recording mode, along with a
 * table and tabs for the connection and reply-to settings. The icon button and the table's add
 * action both call addResponseDestination. It fills a new MQDestinationProperties from the form
 * and, in PROXY mode, the reply-to and proxy details, then appends it to respDestinations, the
 * list behind the table. save refuses an empty list and otherwise passes the list to
 * protocolHandler.configure.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedBackTableModel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQVSEWizardStep2Panel extends MQVSEWizardPanel implements BrandedTableHandler{

    protected static final Log log = LogFactory
    .getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQVSEConnectionPanel");
    
    private JCheckBox    replyToSameAsProxy;
    private PrefillCombo replytoQManagerCB;
    private PrefillCombo replytoDestinationCB;
    protected JButton addDestB;
    
    public MQVSEWizardStep2Panel(RecordingWizard wizard, MQProtocolHandler protocolHandler) {
        super(wizard, protocolHandler, 2);
        
    }

    protected void setup() {
    	// Both combos are created here with their own preference keys. addResponseDestination
    	// later reads the live queue name from liveDestinationCB and the proxy queue name from
    	// proxyDestinationCB.
    	liveDestinationCB = new PrefillCombo("MQVSE.rec.destination2", null, LisaPrefs.getLisaPrefsObj(), true, null);
    	proxyDestinationCB = new PrefillCombo("MQVSE.forward2.destination2", null, LisaPrefs.getLisaPrefsObj(), true, null);
        
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        
        RecordingMode mode = protocolHandler.getRecordingMode();
        
        GridPanel gp = new GridPanel();
        addDestB = ButtonManager.makeIconButton(
        		ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.2", new String[0]),
        		ModuleLegacy.resources.getIcon("icon.plus-light", new Object[0]), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        addResponseDestination();
                    }
                });
        // Outside PROXY and IMPORT only the destination name and type are asked for. Proxy-style
        // modes also show the proxy queue, the create-proxy option, the temporary-queue toggle and
        // the model queue combo.
        if (mode != RecordingMode.PROXY && mode != RecordingMode.IMPORT) {
            header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header",new String[0]), true);
            gp.add(ModuleLegacy.resources.get("jms.editor.destnameL",new String[0]), liveDestinationCB.getComponent());
            gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL",new String[0]), destTypeCB, addDestB);
        }else{
             header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.rsp.forward.strategy.header",new String[0]), true);
             gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.3", new String[0]), liveDestinationCB.getComponent());
             gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.2", new String[0]), destTypeCB,addDestB);
             
             gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.2", new String[0]), proxyDestinationCB.getComponent());
             gp.add(createProxyQueue);
             gp.add(destEnableTempCB);
             // Turning temporary queues on clears and disables the fixed live and proxy names and
             // the create-proxy option, and enables the model queue. Turning it off does the
             // reverse, so either fixed names or a model queue is entered, never both.
             destEnableTempCB.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					liveDestinationCB.setSelectedItem("");
	                liveDestinationCB.setEnabled(!destEnableTempCB.isSelected());
	                proxyDestinationCB.setSelectedItem("");
	                proxyDestinationCB.setEnabled(!destEnableTempCB.isSelected());
	                recQueueModelCB.setSelectedItem("");
	                recQueueModelCB.setEnabled(destEnableTempCB.isSelected());
	                createProxyQueue.setSelected(false);
                    createProxyQueue.setEnabled(!destEnableTempCB.isSelected());
                    //replytoCb
                    replytoDestinationCB.setEnabled(!replyToSameAsProxy.isSelected() && !destEnableTempCB.isSelected());

				} 
             	
             });
             gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.3",new String[0]), recQueueModelCB.getComponent());
             // The temp listener enables the model queue only while temporary queues are selected.
             recQueueModelCB.setEnabled(false);
        }
        
        gp.add(use4UnknownResponse);
        add(gp.getPanel(), BorderLayout.NORTH);
        

        // The table model wraps the same respDestinations list that addResponseDestination and
        // delRow change. Each change is followed by a model refresh so the table shows it.
        destTableModel = new DestinationFeedBackTableModel(respDestinations);
        destinationTable = new BrandedTable(this, destTableModel, true, ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.4", new String[0]));
        destinationTable.getTable().setDefaultRenderer(String.class, new DestinationFeedbackExtendedTableCellRenderer());
        destinationTable.getTable().setDefaultRenderer(DestinationProperties.class, new DestinationFeedbackExtendedTableCellRenderer());
        // Rows can be deleted but not reordered, because moveRowUp and moveRowDown do nothing.
        destinationTable.getDelAction().setEnabled(true);
        destinationTable.getDownAction().setEnabled(false);
        destinationTable.getUpAction().setEnabled(false);
        destinationTable.getButtonPanel().setEnabled(true);

        JTabbedPane jt = new JTabbedPane(SwingConstants.BOTTOM);
        jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.5", new String[0]), destinationTable);
        jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.6", new String[0]), connectionPanelProvider.getMQConnectionPanel());
        // IMPORT mode shows the proxy queue field but gets no separate proxy connection tab.
        if(mode == RecordingMode.PROXY)
        	jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.4", new String[0]), getProxyMQConnectionPanel());
        // The reply-to tab is added in every mode, but addResponseDestination reads it only in
        // PROXY mode.
        jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.5", new String[0]),getReplyToPanel());
        
        add(jt, BorderLayout.CENTER);
    }


	/**
	 * Builds the reply-to fields. They stay null until this runs, and addResponseDestination and
	 * the temp listener depend on them.
	 */
	private JPanel getReplyToPanel(){
		replyToSameAsProxy = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.6", new String[0])) ;
        replytoQManagerCB = new PrefillCombo("MQVSE.replyto.qm", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        replytoDestinationCB = new PrefillCombo("MQVSE.replyto.queue", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        
		GridPanel gp = new GridPanel();
		gp.add(replyToSameAsProxy);
		gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.9", new String[0]),replytoDestinationCB.getComponent());
		gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep2Panel.str.10", new String[0]),replytoQManagerCB.getComponent());
		replyToSameAsProxy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				replytoDestinationCB.setEnabled(! replyToSameAsProxy.isSelected() && !destEnableTempCB.isSelected());
				replytoQManagerCB.setEnabled(! replyToSameAsProxy.isSelected());
				// Every toggle copies the proxy queue and the main queue manager into the reply-to
				// fields. Unchecking therefore starts the edit from the proxy values.
				replytoDestinationCB.setText(proxyDestinationCB.getText());
				replytoQManagerCB.setText(connectionPanelProvider.mqQManagerCB.getText());
				
			}
		});
		// setSelected does not fire the action listener, so the two combos are disabled explicitly
		// to match the checked state.
		replyToSameAsProxy.setSelected(true);
		replytoDestinationCB.setEnabled(false);
		replytoQManagerCB.setEnabled(false);
        return gp.getPanel();
	}
    
    /**
     * Prefills the connection fields from the request destination when the handler has one. The
     * cast requires it to be an MQDestinationProperties.
     */
    private void initConnectionInfo(){
	 MQDestinationProperties mqdp = (MQDestinationProperties)protocolHandler.getRequestDestinationInfo();
	 if(mqdp != null)
		 initConnectionInfo(mqdp);
	 
    }
    
    /**
     * When the handler marks destination steps as skippable, the wizard moves past this step
     * without touching the form.
     */
    public void activate() {
        if (protocolHandler.isSkipDestinationSteps()) {
            wizard.skipMe();
            return;
        }
        
        // Focus, prefill and bringing the wizard to front run later on the Swing event thread,
        // after the current event has been handled.
        SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				liveDestinationCB.requestFocus();
				initConnectionInfo();
				setupCreateProxyQueueEnabled();
		        wizard.toFront();
			}});
    }
    
    /**
	 *  add the destination
	 */
    protected void addResponseDestination() {
    	String message = null;
    	if (message == null) {
    		// A fresh properties object per add, so rows already in the table are not changed by
    		// later edits.
    		MQDestinationProperties mqdp = new MQDestinationProperties();
    		// Shared connection and tracking settings are written first, then the live queue name.
    		saveToDestinationProperties(mqdp);
    		mqdp.setDestination(liveDestinationCB.getText());
    		if(protocolHandler.getRecordingMode() == RecordingMode.PROXY){
    		    // With "same as proxy", replies go to the proxy queue on the main queue manager
    		    // and the override flag is false. Otherwise the user's reply-to queue and manager
    		    // are used with the override flag set to true.
    		    if (replyToSameAsProxy.isSelected()){
    		        mqdp.setReplyToOverride(false);
    			    mqdp.setReplyToQueue(proxyDestinationCB.getText());
    			    mqdp.setReplyToQueueManager(connectionPanelProvider.mqQManagerCB.getText()); 
    			    }else{
    			    	mqdp.setReplyToOverride(true);
    			    	mqdp.setReplyToQueue(replytoDestinationCB.getText());
    			        mqdp.setReplyToQueueManager(replytoQManagerCB.getText());
    			    }
    			    // The proxy destination is created on demand and given the same connection,
    			    // temp and type settings as the live destination.
    			    if(mqdp.getProxyDestination() == null)
    			    	mqdp.setProxyDestination(new MQDestinationProperties());
    			    saveToDestinationProperties((MQDestinationProperties)mqdp.getProxyDestination());
    			    
    			    // When a separate proxy connection is enabled, its panel's values are written
    			    // over the copied connection settings for the proxy destination.
    			    if(separateProxyConnectionEnableCB.isSelected())
    			    	proxyConnectionPanelProvider.writeToProperties((MQDestinationProperties)mqdp.getProxyDestination());
    			    mqdp.getProxyDestination().setDestination(proxyDestinationCB.getText());
    		}
    		
    		addResponseDestination(mqdp);
    		
    	} else {
    		LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
    	}
    }
    
    /**
     * Copies the form's connection, temp-queue, type and create-proxy settings plus the handler's
     * session and transaction tracking options. The destination is marked as a response, not a
     * request, destination.
     */
    private void saveToDestinationProperties(MQDestinationProperties mqdp){
    	connectionPanelProvider.writeToProperties(mqdp);
		mqdp.setTempQueueModel(recQueueModelCB.getText());
    	mqdp.setTemp(destEnableTempCB.isSelected());
    	mqdp.setDestinationTypeEnum((JMSNode.DestinationType)destTypeCB.getSelectedItem());
    	mqdp.setRequestDestination(false);
    	mqdp.setCreateProxyQueue(createProxyQueue.isSelected());
    	mqdp.setUseCorrelationID4SessionTracking(protocolHandler.isUseCorrelationID4SessionTracking());
    	mqdp.setUseMessageID4SessionTracking(protocolHandler.isUseMessageID4SessionTracking());
    	mqdp.setTransactionTracking(protocolHandler.getTransactionTracking());

    }
    
    /**
     * Appends and refreshes the table. If "use for unknown response" is checked, this destination
     * is registered with the handler. The box is then cleared, so of two consecutive adds with it
     * checked once, only the first is registered.
     */
    protected void addResponseDestination(MQDestinationProperties mqdp){
		respDestinations.add(mqdp);
		destTableModel.setDestinations(respDestinations,true);
		if (use4UnknownResponse.isSelected()){
			    	protocolHandler.setUnKnownResponseDestinationInfo(mqdp);
		}
		use4UnknownResponse.setSelected(false);
    }
    
    /**
     * An empty list shows an error and returns false. Otherwise the handler is configured with no
     * request destination and the collected response list.
     */
    public boolean save(){
    	String message = null;
    	 if (respDestinations.size() < 1) {
    		 message = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep2Panel.str.7", new String[0]);
             LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
             return false;
         } 
    	 protocolHandler.configure(null, respDestinations);
    	 return true;
    }

	/**
	 * The table's add button behaves like the icon button and reads the current form values.
	 */
	public void addRow(JTable t) {
		addResponseDestination();
		
	}

	/**
	 * Removes the list entry at the table's selected row index, then refreshes the model.
	 */
	public void delRow(JTable t) {
		respDestinations.remove(t.getSelectedRow());
        destTableModel.refresh();
		
	}

	/**
	 * Double-clicking a row has no effect.
	 */
	public void dblClick(JTable t, int row, int col) {
		
	}

	public void moveRowDown(JTable t) {
		
	}

	public void moveRowUp(JTable t) {
		
	}
	

}
