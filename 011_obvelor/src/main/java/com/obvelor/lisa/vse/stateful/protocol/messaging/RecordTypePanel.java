/*
 * Wizard step where the user picks the protocol handler's recording mode and transaction tracking.
 * The constructor builds one radio button per supported mode and prebuilds an info panel per mode;
 * only PROXY and IMPORT get one. `setRecorderType` swaps the chosen mode's panel into the center
 * region. `activate` re-syncs the controls from the handler each time the step is shown, and
 * `save` writes mode, tracking and, in proxy mode, the pending-transaction limit back. Proxy radio
 * buttons, the multiple-responses box and the import review box write to the handler as soon as
 * they are clicked.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

abstract public class RecordTypePanel extends WizardStep
{
	/**
	 * Static, so one header is shared by every instance of this step.
	 */
	private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.type.title"), true);
	
	protected MessagingProtocolHandler protocolHandler;
	protected WizardPanel wizard;
	/**
	 * Insertion order follows `getSupportedRecordingModes`; it fixes the button layout and the
	 * first mode, which `setRecorderType` falls back to.
	 */
	protected Map<RecordingMode, JRadioButton> modeRBs = new LinkedHashMap<RecordingMode, JRadioButton>();
	protected Map<RecordingMode, JPanel> modeInfoPanels = new LinkedHashMap<RecordingMode, JPanel>();
	protected JComboBox transactionTracking = new JComboBox(TransactionTracking.values());
	/**
	 * The info panel currently in the center region, or `null` when none is shown.
	 */
	protected JPanel modeInfoPanel;
	
	/**
	 * These four controls are created only by `createProxyModeInfoPanel`, so they stay `null` when
	 * PROXY is not a supported mode.
	 */
	private JRadioButton rbLive;
	private JRadioButton rbProxy;
	private JTextField tfMaxPendingTransactions;
	private JCheckBox cbDisableMultipleResponses;
	
	public RecordTypePanel(WizardPanel wizard, MessagingProtocolHandler protocolHandler)
	{
		this.protocolHandler = protocolHandler;
		this.wizard = wizard;
		
		ButtonGroup bg = new ButtonGroup();
		
        // `mode` is final so each button's listener selects its own mode.
        for(final RecordingMode mode : protocolHandler.getSupportedRecordingModes()) 
		{
        	JRadioButton rb = new JRadioButton(mode.getTitle());
			rb.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					setRecorderType(mode);
				}
			} );
		    rb.setToolTipText(mode.getDescription());
			bg.add(rb);
			modeRBs.put(mode, rb);
			
			// Called during construction, before any subclass field initializers run, so an
			// override cannot rely on its own fields here.
			JPanel panel = createRecordingModeInfoPanel(mode);
			modeInfoPanels.put(mode, panel);
        }
		
		GridPanel gp = new GridPanel();

		// Lays buttons out two per row; with three modes the rows are (m1, m2) and (m3, `null`).
		Iterator<JRadioButton> iter = modeRBs.values().iterator();
		while(iter.hasNext())
		{
			JRadioButton modeRB1 = iter.next();
			JRadioButton modeRB2 = iter.hasNext() ? iter.next() : null;
			
			gp.add(modeRB1, modeRB2);
		}
		
		setLayout(new BorderLayout(5, 5));

		JPanel modePanel = gp.getPanel();
		modePanel.setBorder(BorderFactory.createEtchedBorder());
		JPanel modePanelContainer = new JPanel(new BorderLayout(5, 5));
		modePanelContainer.add(new JLabel("    "), BorderLayout.EAST);
		modePanelContainer.add(new JLabel("    "), BorderLayout.WEST);
		modePanelContainer.add(modePanel, BorderLayout.CENTER);
		
		// Subclass hook placed under the mode buttons; the default returns `null`, so nothing is
		// added.
		JPanel extraInfoPanel = getExtraInfoPanel();
		if ( extraInfoPanel != null )
		{
			modePanelContainer.add(extraInfoPanel, BorderLayout.SOUTH);
		}
		add(modePanelContainer, BorderLayout.NORTH);

		GridPanel gp2 = new GridPanel();
		gp2.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordTypePanel.str.0"), transactionTracking);
		gp2.add(new JLabel(" "));

		add( gp2.getPanel(), BorderLayout.SOUTH );
		
		add(new JLabel("    "), BorderLayout.EAST);
		add(new JLabel("    "), BorderLayout.WEST);
		
		transactionTracking.setSelectedItem(protocolHandler.getTransactionTracking());
	}
	
	protected JPanel getExtraInfoPanel()
	{
		return null;
	}
	
	/**
	 * PROXY and IMPORT get info panels; every other mode maps to `null`, so `setRecorderType`
	 * shows no panel for it.
	 */
	protected JPanel createRecordingModeInfoPanel(RecordingMode mode)
	{
		switch(mode)
		{
			case PROXY: return createProxyModeInfoPanel();
			case IMPORT: return createImportModeInfoPanel();
			default: return null;
		}
	}
	
	protected JPanel createProxyModeInfoPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		String key = "vse.recorder.messaging.type.proxy.title";
		panel.add(new JLabel(getString(key)), BorderLayout.NORTH);
		
		GridPanel gp = new GridPanel();
		
		ButtonGroup bg = new ButtonGroup();
		this.rbLive = new JRadioButton();
		rbLive.setHorizontalAlignment(SwingConstants.RIGHT);
		rbLive.setToolTipText(getString("vse.recorder.messaging.type.proxy.uselive.desc"));
		gp.add(rbLive, new JLabel(getString("vse.recorder.messaging.type.proxy.uselive.name")));
		bg.add(rbLive);
		
		this.rbProxy = new JRadioButton();
		rbProxy.setHorizontalAlignment(SwingConstants.RIGHT);
		rbProxy.setToolTipText(getString("vse.recorder.messaging.type.proxy.useproxy.desc"));
		gp.add(rbProxy, new JLabel(getString("vse.recorder.messaging.type.proxy.useproxy.name")));
		bg.add(rbProxy);
		
		this.tfMaxPendingTransactions = new JTextField(5);
		tfMaxPendingTransactions.setHorizontalAlignment(SwingConstants.RIGHT);
		gp.add(tfMaxPendingTransactions, new JLabel(getString("vse.recorder.messaging.type.proxy.maxPendingTransactions.name")));
		tfMaxPendingTransactions.setToolTipText(getString("vse.recorder.messaging.type.proxy.maxPendingTransactions.desc"));
		
		this.cbDisableMultipleResponses = new JCheckBox();
		cbDisableMultipleResponses.setHorizontalAlignment(SwingConstants.RIGHT);
		cbDisableMultipleResponses.setToolTipText(getString("vse.recorder.messaging.type.proxy.disableMultipleResponses.desc"));
		gp.add(cbDisableMultipleResponses, new JLabel(getString("vse.recorder.messaging.type.proxy.disableMultipleResponses.name")));
		
		JPanel gpPanel = gp.getPanel();
		gpPanel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(gpPanel, BorderLayout.CENTER);

		// Both radio buttons drive one handler flag from opposite sides: live selected means
		// `setGenerateWithProxyInfo(false)`.
		rbLive.setSelected(!protocolHandler.isGenerateWithProxyInfo());
		rbLive.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				protocolHandler.setGenerateWithProxyInfo(!rbLive.isSelected());
			}
		});
		
		rbProxy.setSelected(protocolHandler.isGenerateWithProxyInfo());
		rbProxy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				protocolHandler.setGenerateWithProxyInfo(rbProxy.isSelected());
			}
		});
		
		// Edits to this field are not sent to the handler on change; only `save` parses the text.
		tfMaxPendingTransactions.setText(Integer.toString(protocolHandler.getMaxPendingTransactions()));
		// Checked exactly when the limit is 1. Unchecking writes 0, so a handler value of 3 shows
		// unchecked and becomes 0 after two clicks.
		cbDisableMultipleResponses.setSelected(protocolHandler.getMaxResponsesPerTransaction() == 1);
		cbDisableMultipleResponses.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				protocolHandler.setMaxResponsesPerTransaction(cbDisableMultipleResponses.isSelected() ? 1 : 0);
			}
		});
		
		panel.setVisible(true);
		
		return panel;
	}
	
	protected JPanel createImportModeInfoPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		panel.add(new JLabel(getString("vse.recorder.messaging.type.import.title")), BorderLayout.NORTH);
		
		GridPanel gp = new GridPanel();

		// Counts one request destination when its info is present, else 0; the response count is
		// the list size, or 0 for a `null` list.
		int numRequestDests = protocolHandler.getRequestDestinationInfo() != null ? 1 : 0;
		int numResponseDests = protocolHandler.getResponseDestinationsList() == null ? 0 : protocolHandler.getResponseDestinationsList().size();
		TransactionTracking tracking = protocolHandler.getTransactionTracking(); 

		// Each line is a bullet with the message filled in by `MessageFormat`; for example, two
		// response destinations fill the placeholder with 2.
		gp.add("\u2022", new JLabel(MessageFormat.format(getString("vse.recorder.messaging.type.import.info.request"), numRequestDests)));
		gp.add("\u2022", new JLabel(MessageFormat.format(getString("vse.recorder.messaging.type.import.info.response"), numResponseDests)));
		gp.add("\u2022", new JLabel(MessageFormat.format(getString("vse.recorder.messaging.type.import.info.correlation"), tracking.toString())));
		gp.add(new JLabel("   "));
		
		final JCheckBox reviewCb = new JCheckBox(getString("vse.recorder.messaging.type.import.review"));
		reviewCb.setToolTipText(getString("vse.recorder.messaging.type.import.review.help"));
		gp.add(reviewCb);
		
		JPanel gpPanel = gp.getPanel();
		gpPanel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(gpPanel, BorderLayout.CENTER);

		// Starts checked only for SEQUENTIAL tracking. Toggling enables the tracking combo to
		// match and sets skip-destination-steps to the opposite of the box.
		reviewCb.setSelected(protocolHandler.getTransactionTracking() == TransactionTracking.SEQUENTIAL);
		reviewCb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				transactionTracking.setEnabled(reviewCb.isSelected());
				protocolHandler.setSkipDestinationSteps(!reviewCb.isSelected());
			}
		});
		
		panel.setVisible(true);
		
		return panel;
	}
	
	protected String getString(String key)
	{
		return ModuleLegacy.resources.get(key);
	}

	public void activate()
	{
		// In import mode only the IMPORT button is enabled; otherwise every other button is
		// enabled and IMPORT is disabled.
		boolean isImport = protocolHandler.getRecordingMode() == RecordingMode.IMPORT;
		
		for(Map.Entry<RecordingMode, JRadioButton> entry : modeRBs.entrySet())
		{
			if ( entry.getKey() == RecordingMode.IMPORT )
			{
				entry.getValue().setEnabled(isImport);
			}
			else
			{
				entry.getValue().setEnabled(!isImport);
			}
		}
		
		// in import mode, lock transaction tracking unless it is sequential
		if ( isImport )
		{
			if ( protocolHandler.getTransactionTracking() != TransactionTracking.SEQUENTIAL )
			{
				transactionTracking.setEnabled(false);
				protocolHandler.setSkipDestinationSteps(true);
			}
		}
		
		if (wizard != null)
			wizard.toFront();
		
		// Runs after the enable pass; an unsupported mode falls back to the first supported one.
		setRecorderType(protocolHandler.getRecordingMode());
		
		// Re-reads the proxy settings from the handler, so the controls show its current values
		// each time the step is shown.
		if ( protocolHandler.getRecordingMode() == RecordingMode.PROXY )
		{
			rbLive.setSelected(!protocolHandler.isGenerateWithProxyInfo());
			rbProxy.setSelected(protocolHandler.isGenerateWithProxyInfo());
			tfMaxPendingTransactions.setText(Integer.toString(protocolHandler.getMaxPendingTransactions()));
			cbDisableMultipleResponses.setSelected(protocolHandler.getMaxResponsesPerTransaction() == 1);
		}
		
		transactionTracking.setSelectedItem(protocolHandler.getTransactionTracking());
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.gui.WizardStep#getHeaderComponent()
	 */
	public Component getHeaderComponent()
	{
		// Returns the shared static header's component.
		return header.getComponent();
	}

	public boolean save()
	{
		// The `ButtonGroup` allows at most one selection; if none is selected, the handler's mode
		// is left unchanged.
		for(Map.Entry<RecordingMode, JRadioButton> entry : modeRBs.entrySet())
		{
			if ( entry.getValue().isSelected() )
			{
				protocolHandler.setRecordingMode(entry.getKey());
			}
		}
		
		protocolHandler.setTransactionTracking((TransactionTracking)transactionTracking.getSelectedItem());
		
		if ( protocolHandler.getRecordingMode() == RecordingMode.PROXY )
		{
			String text = tfMaxPendingTransactions.getText();
			if ( text != null )
			{
				// `Integer.parseInt` throws `NumberFormatException` for empty or non-numeric text
				// such as "" or "5x".
				protocolHandler.setMaxPendingTransactions(Integer.parseInt(text));
			}
		}
		
		return true;
	}

	/**
	 * Selects the mode's button and swaps in its info panel. It needs at least one supported mode,
	 * since the fallback calls `iterator().next()`, which throws on an empty map.
	 */
	protected void setRecorderType(RecordingMode mode)
	{
		// Look for the selected button
		JRadioButton rb = modeRBs.get(mode);
		
		if ( rb != null )
		{
			rb.setSelected(true);
			
			// The old panel is removed first; otherwise it would stay a child of this step after a
			// new one takes the center.
			if ( modeInfoPanel != null ) remove(modeInfoPanel);
			modeInfoPanel = modeInfoPanels.get(mode);
			if ( modeInfoPanel != null )
			{
				add(modeInfoPanel, BorderLayout.CENTER);
				modeInfoPanel.repaint();
			}
			
			repaint();
		}
		else
		{
			// The recursion ends after one step, because the first key is always in the map.
			setRecorderType(modeRBs.keySet().iterator().next());
		}
	}
	
}
