package com.ca.l2w.gui;

import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shows one body of a transaction (which one, bodyOf says); edits are copied into it by
 * updateChangedContent.
 */
public abstract class ServiceImageTxnBodyPanel extends ServiceImageEditorPanel {

	private boolean readOnly;
	private boolean changed;
	private boolean loading;
	
	private JTextArea bodyArea;
	private Transaction currentTransaction;
	
	protected ServiceImageTxnBodyPanel(boolean readOnly) {
		this.readOnly = readOnly;
		buildEditorUI();
	}
	
	/**
	 * @return the body this panel shows of the transaction, or null if it has none
	 */
	protected abstract BodyCarrier bodyOf(Transaction transaction);

	private void buildEditorUI() {
		
		setLayout(new BorderLayout());
		
		bodyArea = new JTextArea();
		bodyArea.setEditable(!readOnly);
		// Loading a transaction is no change; only user edits mark the content changed.
		bodyArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { contentChanged(); }
			public void removeUpdate(DocumentEvent e) { contentChanged(); }
			public void changedUpdate(DocumentEvent e) { contentChanged(); }
		});
		
		JScrollPane scrollPane = new JScrollPane(bodyArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		add(scrollPane, BorderLayout.CENTER);
	}
	
	private void contentChanged() {
		if (!loading && currentTransaction != null) {
			changed = true;
			firePropertyChange(ServiceImageEditorMainPanel.CONTENT_CHANGED, null, null);
		}
	}
	
	@Override
	protected void editorModeChanged(boolean isReadOnly) {
		this.readOnly = isReadOnly;
		bodyArea.setEditable(!isReadOnly);
	}
	
	@Override
	protected void destroy() {
		currentTransaction = null;
	}
	
	protected void setCurrentTransaction(Transaction transaction) {
		
		this.currentTransaction = transaction;
		this.changed = false;
		
		BodyCarrier body = transaction == null ? null : bodyOf(transaction);
		
		loading = true;
		try {
			bodyArea.setText(body == null ? "" : body.getBodyAsString());
			bodyArea.setCaretPosition(0);
		} finally {
			loading = false;
		}
	}
	
	protected void updateChangedContent() {
		BodyCarrier body = changed && currentTransaction != null ? bodyOf(currentTransaction) : null;
		if (body != null) {
			body.setBody(bodyArea.getText());
		}
		changed = false;
	}
	
	/**
	 * The body is edited in place in the text area, so no edit is left pending.
	 */
	public void finishEditing() {
	}
}
