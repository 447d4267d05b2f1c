/*
 * Lists a service image's conversations in a list panel and edits the selected one's name, type
 * and token pattern. It also shows an example string generated from the pattern and the
 * conversation's starter transaction. Selection changes arrive through
 * conversationSelectionChanged, which validates the conversation being left, saves it if it
 * changed, and then loads the new one. mayTrayRetract applies the same validation before the tray
 * may close. Edits live only in the Swing fields until saveCurrentConversationInfo or save copies
 * them onto the Conversation. The dirty flag stays set once hasChanged sees a difference, and only
 * save clears it.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.ViewPatternModel;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Conversation.Type;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.ParameterListUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.controls.TrayRetractionGate;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;
import com.obvelor.util.text.StringGenerator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Used by the service image editor to list the conversations of the image
 * in question and to edit the name, type and token pattern of the selected one.
 */
final class ConversationsPanel extends ScrollableJPanel implements TrayRetractionGate, ActionListener, DocumentListener {
	@NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
	
	private static final Font PLAIN_FONT = UIManager.getFont("TextField.font");
	/**
	 * The italic font marks the invalid-pattern message in the example field, and the plain font
	 * marks real generated text.
	 */
	private static final Font ITALIC_FONT = PLAIN_FONT.deriveFont(Font.ITALIC);

	private ServiceImage serviceImage;
	private ConversationListPanel list;
	private JTextField name;
	private JComboBox type;
	private JTextField pattern;
	private JButton patternHelp;
	private JTextField example;
	private JLabel starter;
	/**
	 * proxy is the selected list entry, or null when nothing is selected; conversation is its
	 * model, set by displayConversation and cleared by clearComponents.
	 */
	private ConversationProxy proxy;
	private Conversation conversation;
	/**
	 * Latched true by hasChanged; only save resets it, so a difference that is edited back still
	 * counts as changed.
	 */
	private boolean dirty;
	/**
	 * True from the moment mayTrayRetract queues its error dialog until a task queued after the
	 * dialog returns, so repeated retraction requests are refused without stacking dialogs.
	 */
	private boolean messagePending;
	private TransactionsPanel transactionsPanel;
	
	ConversationsPanel(TransactionsPanel transactionsPanel, ServiceImage serviceImage, JComboBox groups) {
		super(new ExpressionLayout("ConversationsPanel"), false);
		this.transactionsPanel = transactionsPanel;
		this.serviceImage = serviceImage;
		
		list = new ConversationListPanel(transactionsPanel, serviceImage);
		name = new JTextField(8);
		// The combo holds every Type constant, and updateByType and isEditorValid cast its
		// selection back to Type.
		type = new JComboBox(Type.values());
		ComboUtils.setupCombo(type, 100);
		pattern = new JTextField(8);
		patternHelp = ButtonManager.makeIconButton(
				ModuleLegacy.resources.get("vse.trafficeditor.conversation.pattern.help.tip"), 
				ModuleLegacy.resources.getIcon("vse.trafficeditor.conversation.pattern.help.icon"), 
				this);
		example = new JTextField(8);
		starter = new JLabel();
		dirty = false;
		messagePending = false;
		
		// Output only, written by updateExampleString.
		example.setEditable(false);
		starter.setVerticalAlignment(JLabel.TOP);
		
		JLabel nameLabel = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.name"));
		JLabel typeLabel = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.type"));
		JLabel patternLabel = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.pattern"));
		JLabel exampleLabel = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.example"));
		
		nameLabel.setLabelFor(name);
		typeLabel.setLabelFor(type);
		patternLabel.setLabelFor(pattern);
		exampleLabel.setLabelFor(example);
		
		add("list", list);
		add("nameLabel", nameLabel);
		add("name", name);
		add("typeLabel", typeLabel);
		add("type", type);
		add("patternLabel", patternLabel);
		add("pattern", pattern);
		add("patternHelp", patternHelp);
		add("exampleLabel", exampleLabel);
		add("example", example);
		
		LisaLabel label = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.starter"));
		label.setHorizontalAlignment(JLabel.LEFT);
		add("starterLabel", label);
		JScrollPane comp = new JScrollPane(starter);
		Dimension preferredSize = starter.getPreferredSize();
		// Keeps the measured height but caps the width at 200 pixels, so long starter text scrolls
		// instead of widening the panel.
		if(preferredSize.width > 200) {
			preferredSize.width = 200;
		}
		comp.setPreferredSize(preferredSize);
      add("starter", comp);
		
		// Type changes reload the pattern, and each pattern edit or Enter press regenerates the
		// example.
		type.addActionListener(this);
		pattern.addActionListener(this);
		pattern.getDocument().addDocumentListener(this);
		
		fillLists(transactionsPanel, groups);
		// With this.proxy still null, this takes the no-selection branch: the editor fields are
		// cleared and disabled, and the starter text is blanked.
		conversationSelectionChanged(null);
	}
	
	private void fillLists(TransactionsPanel stansactionsPanel, JComboBox groups) {
		List<ConversationProxy> proxies = new ArrayList<ConversationProxy>(serviceImage.getConversations().size());
		
		Object[] args = new Object[1];
		// index counts every conversation, not just unnamed ones, so an unnamed third conversation
		// is numbered 3 even when the first two have names.
		int index = 1;
		for(Conversation conversation : serviceImage.getConversations()) {
			// give unnamed conversations a numbered default name
			if(conversation.getName() == null) {
				args[0] = new Integer(index);
				conversation.setName(ModuleLegacy.resources.get("vse.trafficeditor.conversation.default.name", args));
			}
			
			ConversationProxy proxy = new ConversationProxy(stansactionsPanel, conversation);
			// Each proxy goes both into the caller's groups combo and into the list panel.
			groups.addItem(proxy);
			proxies.add(proxy);
			index++;
		}
		list.setConversationList(proxies);
	}
	
	ConversationListPanel getConversationList() {
		return list;
	}
	
	void refresh() {
		// Passing the current proxy changes nothing while a conversation is selected, because it
		// equals itself; with no selection it clears the editor again.
		conversationSelectionChanged(proxy);
		list.refresh();
	}
	
	/**
    * {@inheritDoc}
    * 
    * Stores the current conversation's changes if the editor is valid;
    * otherwise shows the validation error and keeps the tray open.
    * 
    * @see com.obvelor.util.swing.controls.TrayRetractionGate#mayTrayRetract(com.obvelor.util.swing.controls.TrayPanel)
    */
	public boolean mayTrayRetract(TrayPanel trayPanel) {
		if(messagePending) {
			return false;
		}
		
		// Only token patterns are checked; a null message means the editor is valid.
		final String message = isEditorValid();
		
		if(message == null) {
			if(hasChanged()) {
				// This stores only the current conversation's fields; unlike save, it neither
				// applies the list's changes nor clears dirty.
				saveCurrentConversationInfo();	
			}
		}
		else if(!messagePending) {
			messagePending = true;
			// The error is shown later, so this check returns false at once and the tray stays
			// open.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, message);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							messagePending = false;
						}
					});
				}
			});
		}
		
		return message == null;
	}
	
	void conversationBeingDeleted() {
		proxy = null;
		clearComponents();
		refreshStarterText();
	}
	
	void conversationSelectionChanged(ConversationProxy proxy) {
		// When leaving a conversation, an invalid editor blocks the switch and puts the list
		// selection back on the old entry. A valid, changed editor is fully saved first.
		if(this.proxy != null && !this.proxy.equals(proxy)) {
			String message = isEditorValid();
			if(message != null) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, message);
				list.setSelectedItem(this.proxy);
				return;
			}
			else if(hasChanged()) {
				save();
			}
		}
		
		// Reselecting the same proxy does not reload the fields, so unsaved edits survive.
		if(this.proxy == null || !this.proxy.equals(proxy)) {
			this.proxy = proxy;
			
			if(proxy == null) {
				clearComponents();
			}
			else {
				displayConversation(proxy.getConversation());
			}
			refreshStarterText();
		}
	}
	
	private void clearComponents() {
		conversation = null;
		name.setText(null);
		name.setEnabled(false);
		// A null selection is the case updateByType treats by clearing and disabling the pattern
		// and example.
		type.setSelectedItem(null);
		type.setEnabled(false);
	}
	
	private void displayConversation(Conversation conversation) {
		this.conversation = conversation;
		
		name.setEnabled(true);
		name.setText(conversation.getName());
		type.setEnabled(true);
		type.setSelectedItem(conversation.getType());
	}
	
	void refreshStarterText() {
		TransactionNode starterTransaction = (conversation == null) ? null : conversation.getStarter();
		
		String text = null;
		if(starterTransaction != null) {
			// The label shows the starter as the TransactionProxy renders it; with no conversation
			// or no starter the label is cleared.
			text = new TransactionProxy(transactionsPanel, starterTransaction, false).toString();
		}

		starter.setText(text);
	}
	
	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
    */
	public void changedUpdate(DocumentEvent e) {
		updateExampleString();
	}

	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
    */
	public void insertUpdate(DocumentEvent e) {
		updateExampleString();
	}

	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
    */
	public void removeUpdate(DocumentEvent e) {
		updateExampleString();
	}
	
	private void updateExampleString() {
		// A null result means the pattern did not parse, and the example field then shows a
		// localized message in italics.
		String exampleTxt = generateSampleString();
		if(exampleTxt == null) {
			example.setText(ModuleLegacy.resources.get("vse.trafficeditor.conversation.invalid.pattern"));
			example.setFont(ITALIC_FONT);
		}
		else {
			example.setText(exampleTxt);
			example.setFont(PLAIN_FONT);
		}
	}
	
	private String generateSampleString() {
		String text = pattern.getText();
		// generate returns one string matching the pattern. A syntax error becomes null, which
		// isEditorValid also reads as a bad pattern.
		try {
			StringGenerator gen = new StringGenerator(text);
			return gen.generate();
		}
		catch(PatternSyntaxException pse) {
			return null;
		}
	}

	/**
    * {@inheritDoc}
    * 
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if(source == type) {
			updateByType();
		}
		else if(source == pattern) {
			// The pattern field fires this when Enter is pressed.
			updateExampleString();
		}
		else if(source == patternHelp) {
			// The help button opens an information box with the shared pattern helper text.
			LisaGuiPanel.infoMsg(LisaFrame.getInstance(),
					ModuleLegacy.resources.get("vse.trafficeditor.conversation.pattern.help.title"), 
					ViewPatternModel.PATTERN_HELPER_TEXT);
		}
	}
	
	private void updateByType() {
		Type selectedType = (Type)type.getSelectedItem();
		
		if(selectedType == null) {
			pattern.setText(null);
			pattern.setEnabled(false);
			example.setEnabled(false);
		}
		else {
			switch(selectedType) {
			case TOKEN:
				// Choosing TOKEN reloads the pattern saved on the model, so text typed earlier and
				// not saved is replaced. The document listener then refreshes the example.
				pattern.setText((conversation == null) ? null : conversation.getTokenPattern());
				pattern.setEnabled(true);
				example.setEnabled(true);
				break;
			case INSTANCE:
				// setText(null) leaves an empty field, so a later save stores an empty token
				// pattern for INSTANCE.
				pattern.setText(null);
				pattern.setEnabled(false);
				example.setEnabled(false);
				break;
			// Any other constant leaves the pattern and example as they are.
			default:
				break;
			}
		}
	}
	
	String isEditorValid() {
		Type selectedType = (Type)type.getSelectedItem();
		if(selectedType == Conversation.Type.TOKEN) {
			String text = pattern.getText();
			
			// A TOKEN conversation needs a non-empty pattern that StringGenerator can parse;
			// otherwise the matching localized message is returned.
			if(StrUtil.isEmpty(text)) {
				return ModuleLegacy.resources.get("vse.trafficeditor.conversation.missing.pattern");
			}
			else if(generateSampleString() == null) {
				return ModuleLegacy.resources.get("vse.trafficeditor.conversation.bad.pattern");
			}
		}
		
		return null;
	}

	boolean hasChanged() {
		if(dirty) {
			return true;
		}
		
		if(conversation == null) {
			// With no conversation selected, only changes in the list panel count.
			return list.hasChanged();
		}
		
		// The name is compared trimmed, so "Conv 1 " against a stored "Conv 1" is not a change.
		// This matches the trim in saveCurrentConversationInfo.
		String nameText = name.getText().trim();
		Type selectedType = (Type)type.getSelectedItem();
				
		dirty |= ParameterListUtils.areDifferent(nameText, conversation.getName()) ||
			conversation.getType() != selectedType ||
			ParameterListUtils.areDifferent(pattern.getText(), conversation.getTokenPattern()) ||
			list.hasChanged();
		
		return dirty;
	}
	
	void save() {
		saveCurrentConversationInfo();
		
		// The field values are copied onto the model first, then the list panel applies its own
		// pending changes.
		list.saveChanges();
		
		list.revalidate();
		list.repaint();
		
		// Clearing dirty only after both saves means a later hasChanged compares against the
		// freshly saved model.
		dirty =false;
		transactionsPanel.repaint();
	}
	
	private void saveCurrentConversationInfo() {
		if(conversation != null) {
			conversation.setName(name.getText().trim());
			conversation.setType((Type)type.getSelectedItem());
			conversation.setTokenPattern(pattern.getText());
		}
	}
}
