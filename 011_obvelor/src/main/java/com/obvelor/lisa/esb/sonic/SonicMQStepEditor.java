/*
 * Builds the Sonic messaging step editor by overriding the panel factories inherited from
 * JMSNodeEditor: connection info, producer, receiver and reply-to. The connection panel comes from
 * getSonicConnectionPanel, and the other panels lay out inherited combos and checkboxes in a
 * GridPanel after attaching listeners that enable or disable related fields. displayConnectPanel
 * copies the step's connection type, broker host, port, user, password and on-error target into
 * those fields. Each factory adds listeners to shared inherited components, so calling a factory
 * twice registers its listeners twice.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.lisa.jms.sonic.SonicUtilities;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Appears in the editor pane when a SonicMQStepController is selected in the tree
 */
public class SonicMQStepEditor extends JMSNodeEditor
{
    /**
     * Holds the fully qualified class name as a plain string, marked NonNls so it is left out of
     * translation.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sonic.SonicMQStepEditor"; //NON-NLS
    /**
     * Used as the title of the info message shown when the Sonic client classes cannot be found.
     */
    public static String NAME = "SonicMQStepEditor";

    protected void setup()
    {
        // Set before delegating to super.setup(), so the value is already in place while the
        // inherited setup runs.
        showSelctorQueryTab=true;
        super.setup();
    }

    /**
     * Creates the panel with the host, port user, password fields
     */
    protected JComponent makeConnectInfoPanel()
    {
        // The panel is returned even when the check below fails, so the editor still opens and the
        // user only sees a notice.
        JPanel out = getSonicConnectionPanel();

        // When SonicUtilities.verifyClassesAvailable() returns false, an informational message is
        // shown rather than an error being thrown.
        if (!SonicUtilities.verifyClassesAvailable())
        {
            LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.sonic.classes.missing"));    
        }
        
        return out;
    }


    /**
     * Moves the information from the test into the GUI form fields for the connect panel
     */
    protected void displayConnectPanel()
    {
        // Assumes the inherited ni is a SonicMQStepController; any other controller type makes
        // this cast throw ClassCastException.
        JMSNode n = ((SonicMQStepController)ni).getStep();
        // Remembered in the inherited currentConnectionType so the rest of the editor knows which
        // connection style the step uses.
        currentConnectionType=n.getConnectionType();
        if (cat.isDebugEnabled())
            cat.debug("Set messaging connection type to: "+currentConnectionType); //NON-NLS

        // Broker values are copied unchanged from the step, including the password as stored text.
        sonicHost.setText(n.getSonicBrokerHost());
        sonicPort.setText(n.getSonicBrokerPort());
        sonicUser.setText(n.getSonicBrokerUser());
        sonicPassword.setText(n.getSonicBrokerPassword());
        
		// The on-error choices are the nodes of the current test case; a step with no on-error
		// target shows "fail".
		onError.setList(ni.getTestCaseInfo().getNodes());
		if(n.getOnError()!=null)
			onError.setCurrElement(n.getOnError());
		else
			onError.setCurrElement("fail");
    }


    /**
     * Creates the producer panel
     */
    protected JPanel makeProducerPanel()
    {
        GridPanel gp = new GridPanel();
        // Ticking or clearing the enable box switches the whole producer panel on or off through
        // enableProdPanel.
        producerEnableCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                enableProdPanel(producerEnableCB.isSelected());
            }
        });
        prodMessageTypeCB.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // ItemListener fires for both the deselected old item and the selected new one, so
                // only SELECTED passes and onMessageTypeChange runs once per change.
                if (e.getStateChange() != ItemEvent.SELECTED)
                    return;
                onMessageTypeChange();
            }
        });

        // The button label is read from a resource key; clicking opens the custom properties
        // dialog.
        customPropertiesButton = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"));
        customPropertiesButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doCustomPropsDialog();
            }
        });

        gp.add(producerEnableCB, producerEnableTransCB);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), prodDestinationCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), prodDestTypeCB);
        gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);
        // Wraps the button in a right-aligned FlowLayout with zero gaps so it sits at the right
        // edge of its grid row.
        JPanel cph = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        cph.add(customPropertiesButton);
        gp.add(cph);
        // Type combos are made non-editable so only their listed values can be chosen.
        prodDestTypeCB.setEditable(false);
        prodMessageTypeCB.setEditable(false);
        return gp.getPanel();
    }

    /**
     * Creates the receiver panel
     */
    protected JPanel makeReceiverPanel()
    {
        GridPanel gp = new GridPanel();

        receiverEnableCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The enable box switches the receiver panel on or off through enableRecPanel.
                enableRecPanel(receiverEnableCB.isSelected());
            }
        });

        receiverEnableTempCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
				// The temporary-queue box changes which destination fields may be edited.
				setUpTempQueEnabled();//sets the needed enabled state of the destination info
            }
        });

        gp.add(receiverEnableCB, null, null);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), recDestinationCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), recDestTypeCB);
        gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF );
		
		// The async queue choices come from the AsyncQueueWrapperControl of the test's executor,
		// so the list shows the queue wrappers known to that run.
		AsyncQueueWrapperControl aqc= AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, 
			aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null);

		setupCombo(asyncQueuesDropDown);
		// Changing the receiver destination type re-evaluates whether the async property field is
		// enabled.
		recDestTypeCB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setUpAsyncPropTFEnabled();
			}
		});

		gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey"),asyncQueuesDropDown.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.durablekey"),durableKeyCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.rec.session.mode"),receiverSessionModeCB);
        gp.add(receiverEnableTempCB);
        gp.add(autoExtractPayLoadCB);
         
        recDestTypeCB.setEditable(false);
        return gp.getPanel();
    }


    /**
     * Called to make the gui components that will flip over to the replyTo tab
     * Returns the panel and does NOT add them to the tab pane
     */
    protected JPanel makeReplyToPanel()
    {
        GridPanel gp = new GridPanel();

        repToEnableCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                enableRepToPanel(repToEnableCB.isSelected());
            }
        });
        // The browse button lists destinations for the reply-to combo, using the connection
        // factory chosen in jndiConnFactCB.
        repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doDestinationQueList(repToDestinationCB, jndiConnFactCB);
            }
        });

        gp.add(repToEnableCB, null, null);
        // The row carries repToQueBrowseButton created above.
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), repToDestinationCB.getComponent(),repToQueBrowseButton);
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), repToDestTypeCB);
        // Non-editable so the reply-to destination type stays one of the listed values.
        repToDestTypeCB.setEditable(false);
        return gp.getPanel();

    }



}
