/*
 * Holds the request and response detail panels for one transaction inside a split tray. It passes
 * read-only mode, the current transaction, edit commits, finishEditing and destroy down to both
 * panels. It also re-fires their CONTENT_CHANGED events as its own, so the main panel's listener
 * receives them.
 */
package com.ca.l2w.gui;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceImageTransactionDetailsPanel extends ServiceImageEditorPanel {

	private static final Log LOGGER = LogFactory.getLog(ServiceImageTransactionDetailsPanel.class);
	
	/**
	 * Read at build time to create both child panels in the matching mode, and updated by
	 * editorModeChanged.
	 */
	private boolean readOnly;
	
	private ServiceImageTxnRequestDetailsPanel requestPanel;
	private ServiceImageTxnResponseDetailsPanel responsePanel;
	private Transaction currentTransaction;
	
	protected ServiceImageTransactionDetailsPanel(boolean readOnly) {
		this.readOnly = readOnly;
		buildEditorUI();
	}
	
	@Override
	protected void editorModeChanged(boolean isReadOnly) {
		this.readOnly = isReadOnly;
		
		if (requestPanel != null) {
			requestPanel.editorModeChanged(isReadOnly);
		}
		
		if (responsePanel != null) {
			responsePanel.editorModeChanged(isReadOnly);
		}
	}
	
	@Override
	protected void destroy() {
		if (requestPanel != null) {
			requestPanel.destroy();
		}
		
		if (responsePanel != null) {
			responsePanel.destroy();
		}
	}
	
	private void buildEditorUI() {
		
		setLayout(new BorderLayout());
		
		requestPanel = new ServiceImageTxnRequestDetailsPanel(readOnly);
		// Re-fired with null old and new values, which Component.firePropertyChange still
		// delivers, so every child change reaches the main panel.
		requestPanel.addPropertyChangeListener(ServiceImageEditorMainPanel.CONTENT_CHANGED, e -> firePropertyChange(ServiceImageEditorMainPanel.CONTENT_CHANGED, null, null)); //forward content changes
		// Fixes a preferred width of 400; the height of 0 leaves vertical sizing to the layout.
		requestPanel.setPreferredSize(new Dimension(400, 0));
		
		responsePanel = new ServiceImageTxnResponseDetailsPanel(readOnly);
		responsePanel.addPropertyChangeListener(ServiceImageEditorMainPanel.CONTENT_CHANGED, e -> firePropertyChange(ServiceImageEditorMainPanel.CONTENT_CHANGED, null, null)); //forward content changes
		
		SplitTrayPanel reqRespPane = new SplitTrayPanel(responsePanel, requestPanel, TrayOrientation.LEFT);
		
		reqRespPane.setBorder(BorderFactory.createEmptyBorder());
		
		add(reqRespPane, BorderLayout.CENTER);
	}
	
	protected void setCurrentTransaction(Transaction transaction) {
		
		this.currentTransaction = transaction;
		
		if (requestPanel != null) {
			requestPanel.setCurrentTransaction(transaction);
		}
		
		if (responsePanel != null) {
			responsePanel.setCurrentTransaction(transaction);
		}
	}
	
	/**
	 * Called by the main panel before saving and before switching transactions, so child edits are
	 * pushed before the image is written or the selection changes.
	 */
	protected void updateChangedContent() {
		if (requestPanel != null) {
			requestPanel.updateChangedContent();
		}
		
		if (responsePanel != null) {
			responsePanel.updateChangedContent();
		}
	}

	/**
	 * Called on selection change before updateChangedContent, so each child can end an edit in
	 * progress first.
	 */
	public void finishEditing() {
		
		if (requestPanel != null) {
			requestPanel.finishEditing();
		}
		
		if (responsePanel != null) {
			responsePanel.finishEditing();
		}
	}
}
