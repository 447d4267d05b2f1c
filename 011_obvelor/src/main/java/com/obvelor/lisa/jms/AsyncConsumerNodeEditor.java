/*
 * Provides the Swing editor for an asynchronous consumer step: a form with a queue-key combo, a
 * timeout field, an on-error node list, a status line, an auto-extract checkbox, and buttons that
 * load the next message or clear the queue. display() builds the form through setup() the first
 * time, copies the step's settings into the controls, and swaps the lower area for a viewer of the
 * step's last response. testExec() checks the form with isEditorValid(), writes it back with
 * save(), runs the step in a processing dialog, and then calls display() again. The fields ni and
 * lastEditor are shared state, and setup() must run before any other method touches the controls.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.DynObjectEditorBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The test node behind this editor is cast to AsyncConsumerNodeController throughout, so it must
 * be of that type.
 */
public class AsyncConsumerNodeEditor extends CustomEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.jms.AsyncConsumerNodeEditor";
    /**
     * The logger is created per instance, under the class name held in CLASS.
     */
    protected Log               log  = LogFactory.getLog(CLASS);

    public static final String  NAME = "AsyncConsumerNodeEditor";

    /**
     * Set from the controller in setup(); every later method reads the step and the test case
     * through it.
     */
    private TestNodeInfo         ni;
    private DynObject             dynObj;
    /**
     * Stays null until setup() runs, and display() uses that null to decide whether the form still
     * has to be built.
     */
    private PrefillCombo        asyncQueuesDropDown  = null;
    private JTextField receiverTimeoutTF = new JTextField();
    protected JCheckBox         autoExtractPayLoadCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.autoExtractPayloadL"));
    private NodeListDropdown   onError             = null;

    private JButton             loadNextMsg;
    /**
     * Placeholder label shown in the center area when the step has no response; it is assigned in
     * setup() through this.center, because a local panel there has the same name.
     */
    private Component           center = null;
    private JLabel              status = new JLabel();
    private JButton				clearQueue;
    
	/**
	 * Tracks whichever component currently fills the center area, so display() can remove it
	 * before adding its replacement.
	 */
	private Component lastEditor = null;
    
    protected void setup() {
        ni = getController().getTestNode();
        setLayout(new BorderLayout());

        JPanel top = null;
        // All three columns have five rows, and each form row adds exactly one component to left,
        // center and right so the rows line up.
        JPanel left = new JPanel(new GridLayout(5, 1, 2, 1));
        JPanel center = new JPanel(new GridLayout(5, 1, 2, 1));
        JPanel right = new JPanel(new GridLayout(5, 1, 2, 1));

        loadNextMsg = new JButton(ModuleLegacy.resources.get("jms.async.consumer.editor.loadmsgBL"));
        clearQueue   = new JButton(ModuleLegacy.resources.get("jms.async.consumer.editor.clearQueueL"));
        
        // The control object may be absent from the test exec's state, in which case the combo
        // starts with an empty list; display() reloads the list later anyway.
        AsyncQueueWrapperControl aqc = (AsyncQueueWrapperControl)ni.getTestCaseInfo().getTestExec().getStateObject("async.queuewrapper.control");
        
        if (aqc != null) asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null);
        else asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, new String[0], LisaPrefs.getLisaPrefsObj(), true, null);
        asyncQueuesDropDown.setEditable(true);
        asyncQueuesDropDown.setTooltipText(ModuleLegacy.resources.get("jms.async.consumer.editor.loadQueueTT"));
        JPanel asyncTFPanel = new JPanel(new BorderLayout(0,0));
        asyncTFPanel.add(asyncQueuesDropDown.getComponent(),BorderLayout.NORTH);
        
        // The status line is refreshed when a different queue is picked, and also when focus
        // leaves the combo after a name has been typed.
        asyncQueuesDropDown.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) {
            	setStatusText();
            }
            
        });
        
        asyncQueuesDropDown.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		setStatusText();
        	}
        });

        loadNextMsg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                testExec();
            }
        });
        
        clearQueue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Clears the queue named by the combo's current text, then refreshes the status
                // line so it reflects the emptied queue.
                AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
                aqc.clearMessagesFromAsyncQueueWrapper(asyncQueuesDropDown.getText());
                setStatusText();
            }
        });
        
        left.add(new JLabel(ModuleLegacy.resources.get("jms.async.consumer.editor.queuekeyL") + " ", SwingConstants.LEFT));
        center.add(asyncTFPanel);
        right.add(loadNextMsg);
        
        JPanel rttfPanel = new JPanel(new BorderLayout(0,0));
        rttfPanel.add(receiverTimeoutTF,BorderLayout.NORTH);
        left.add(new JLabel(ModuleLegacy.resources.get("jms.async.consumer.editor.timeoutL") + " ", SwingConstants.LEFT));
        center.add(rttfPanel);
        // A blank spacer keeps the right column at one component per row.
        right.add(new JLabel("      ", SwingConstants.LEFT));
        
        onError = new NodeListDropdown(false, true);
        left.add(new JLabel(ModuleLegacy.resources.get("dynexec.deed.onexexnode") + " "));
        center.add(onError);
        right.add(new JLabel(""));
        
        left.add(new JLabel(ModuleLegacy.resources.get("jms.async.consumer.editor.statusL") + " ", SwingConstants.LEFT));
        center.add(status);
        right.add(clearQueue);
        
        left.add(new JLabel(""));
        center.add(autoExtractPayLoadCB);
        right.add(new JLabel(""));

        top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jms.async.consumer.editor.queueselectborderL")));

        top.add(left, BorderLayout.WEST);
        top.add(center, BorderLayout.CENTER);
        top.add(right, BorderLayout.EAST);
        
        add(top, BorderLayout.NORTH);
        // this.center is the field, not the local panel of the same name; it starts out as the
        // placeholder in the center area.
        this.center = new JLabel(" " + ModuleLegacy.resources.get("jms.async.consumer.editor.getnextmessage"), SwingConstants.LEFT);
        lastEditor = this.center;
        add(this.center, BorderLayout.CENTER);
    }

    private void setStatusText() {
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        status.setText(aqc.getAsyncQueueWrapperStatus(asyncQueuesDropDown.getText()));
    }
    
    public void display() {
        if (asyncQueuesDropDown == null) setup();

        if (log.isDebugEnabled()) log.debug(ni.getName() + " display");

        // Reads the step's saved settings; the combo's list is reloaded before its text is set, so
        // wrappers created since the last display are offered.
        AsyncConsumerNode node = ((AsyncConsumerNodeController)ni).getStep();
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        asyncQueuesDropDown.setStaticList(aqc.getQueueWrapperList());
        asyncQueuesDropDown.refresh(true);
        asyncQueuesDropDown.setText(node.getAsyncQueueWrapper());
        receiverTimeoutTF.setText(node.getWaitTimeOut()+"");
        onError.setList(ni.getTestCaseInfo().getNodes());
        
        // A step with no on-error target shows "fail" as its choice.
        if (node.getOnError() != null) onError.setCurrElement(node.getOnError());
        else onError.setCurrElement("fail");

        // here lets see if there is a message to show
        dynObj = node.getDynObjectResponse();

        // The previous center component must be removed first, otherwise it would stay a child of
        // the panel beneath the new one.
        remove(lastEditor);

        if (dynObj != null) {
            try {
            	// A String response is shown in the shared result viewer, while any other value
            	// uses the Swing editor that the response object itself supplies.
            	if (dynObj.getValue() instanceof String) {
            		ViewResultMasterPanel respPanel = new ViewResultMasterPanel(false, true);
            		respPanel.setTC(ni.getTestCaseInfo());
                    respPanel.setNodeInfo(ni.getTestCaseInfo(), ni);
                    lastEditor = respPanel;
                    add(respPanel, BorderLayout.CENTER);
            	} else {
            		DynObjectEditorBase dynEditor = dynObj.getSwingEditor(false);
            		dynEditor.setObject(ni, dynObj);
            		lastEditor = dynEditor;
            		add(dynEditor, BorderLayout.CENTER);
            	}
            } catch (Exception e) { log.error("There was a problem inspecting the return object.", e); }
        } else {
        	// This is the placeholder field, shown when the step holds no response.
        	lastEditor = center;
            add(center, BorderLayout.CENTER);
        }

        autoExtractPayLoadCB.setSelected(node.isAutoExtractPayload()); 
        setStatusText();
        
        // A repaint is only forced while the editor is visible.
        if (isVisible()) SwingMisc.repaintContainer(this);
    }

    /**
     * Runs the step once from the editor, against the test case's exec.
     */
    private void testExec() {
    	String msg = isEditorValid();
    	 if (msg != null) {
             LisaGuiPanel.errorMsg(this, NAME, msg);
             return;
         }
    	// Saving first makes the step run with the values currently in the form.
    	save();
        final AsyncConsumerNode step = ((AsyncConsumerNodeController)ni).getStep();

        try {
            LisaGuiPanel.doProcessingDialog(NAME, this, ModuleLegacy.resources.get("jms.async.consumer.editor.executing"), new ProcessingCallback() {
                public void doCallback(Object nothing) throws Throwable {
                    // On failure the stored response is cleared, so the next display() shows no
                    // stale message, and the error is rethrown out of the callback.
                    try { step.openExec(ni.getTestCaseInfo().getTestExec());}
                    catch(Throwable e) {
                        step.setDynObjectResponse(null);
                        log.error(ModuleLegacy.resources.get("jms.async.consumer.node.exe.failed.header"), e);
                        throw e;
                    }
                }
            }, true);

           // There are three outcomes: no response shows an error and clears the node's return, a
           // String value becomes the return directly, and any other response is returned as the
           // DynObject.
           dynObj = step.getDynObjectResponse();
           if (dynObj == null) {
            	LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.async.consumer.editor.delivery.resp.null"));
            	ni.setRet(null);
            	dynObj = null;
            } else if(dynObj.getValue() instanceof String) ni.setRet(dynObj.getValue());
            else ni.setRet(dynObj);
        } catch (Throwable e) {
            // An error message is shown and the method returns early, skipping the redisplay
            // below.
            LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.async.consumer.editor.delivery.error") + " " + e.getMessage(), e);
            return;
        }

        ((AsyncConsumerNodeController)ni).setStep(step);
        // Redisplays so the center area shows the response just received.
        display();
	}

	/**
	 * Returns null when the form is acceptable, otherwise the message for the first failed check,
	 * in this order: on-error node, queue key, timeout.
	 */
	public String isEditorValid() {
        if (!onError.isNodeValid()) return ModuleLegacy.resources.get("jms.async.consumer.editor.badonerrorMsg");
        if ((asyncQueuesDropDown.getText() == null) || (asyncQueuesDropDown.getText().length() < 1)) return ModuleLegacy.resources.get("jms.async.consumer.editor.badqueueMsg");

        String timeout = receiverTimeoutTF.getText();
        if (StrUtil.isEmpty(timeout)) return ModuleLegacy.resources.get("jms.async.consumer.editor.badtimeoutMsg");
        
        //We will allow for variables to be used within the timeout wait
        if ((!timeout.startsWith("{{")) || (!timeout.endsWith("}}"))){
	        // -2 marks "not parsed": "5000" parses and passes, while "abc" leaves -2 and is
	        // rejected. Text wrapped in "{{" and "}}", such as "{{wait}}", skips parsing, but
	        // "{{wait" does not, because both ends are required.
	        int ivalidate = -2;
	        try { ivalidate = Integer.parseInt(timeout);}
	        catch (Exception ignore) { }
	        if (ivalidate == -2) return ModuleLegacy.resources.get("jms.async.consumer.editor.badtimeoutMsg");
        }
        
        return null;
	}
    
    public void save() {
        AsyncConsumerNode node = ((AsyncConsumerNodeController)ni).getStep();

        node.setOnError(onError.getCurrentNodeName());
        node.setAsyncQueueWrapper(asyncQueuesDropDown.getText());

        String timeout = receiverTimeoutTF.getText();

        // The timeout is reset to NO_TIMEOUT first, so an empty field saves as no timeout instead
        // of keeping the old value.
        node.setWaitTimeOut(AsyncConsumerNode.NO_TIMEOUT);
        if ((timeout != null) && (timeout.length() > 0)) node.setWaitTimeOut(timeout);

        node.setAutoExtractPayload(autoExtractPayLoadCB.isSelected());

    }

    /**
     * Appends the step's own text form to the editor name.
     */
    public String toString() { return NAME + ((AsyncConsumerNodeController)ni).getStep(); }
}
