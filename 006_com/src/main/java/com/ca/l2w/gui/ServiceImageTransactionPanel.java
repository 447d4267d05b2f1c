package com.ca.l2w.gui;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the stateless transactions of a service image; selecting one fires ITEM_SELECTED and
 * deleting one fires CONTENT_CHANGED.
 */
public class ServiceImageTransactionPanel extends ServiceImageEditorPanel {

	private boolean readOnly;
	
	private List<TransactionNode> transactions;
	
	private DefaultListModel<TransactionNode> listModel;
	private JList<TransactionNode> transactionList;
	
	private Transaction selectedTransaction;
	
	private PropertyChangeListener contentChangeListener;
	private PropertyChangeListener transactionSelectionListener;
	
	protected ServiceImageTransactionPanel(List<TransactionNode> statelessTransactions, boolean readOnly, PropertyChangeListener contentChangeListener, PropertyChangeListener transactionSelectionListener) {
		
		this.transactions = statelessTransactions;
		this.readOnly = readOnly;
		this.contentChangeListener = contentChangeListener;
		this.transactionSelectionListener = transactionSelectionListener;
		
		addPropertyChangeListener(ServiceImageEditorMainPanel.CONTENT_CHANGED, contentChangeListener);
		addPropertyChangeListener(ServiceImageEditorMainPanel.ITEM_SELECTED, transactionSelectionListener);
		
		buildEditorUI();
	}
	
	private void buildEditorUI() {
		
		setLayout(new BorderLayout());
		
		listModel = new DefaultListModel<>();
		transactionList = new JList<>(listModel);
		transactionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transactionList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Transaction txn = (Transaction) value;
				String text = txn == null || txn.getRequest() == null ? "" : txn.getRequest().getOperation();
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		transactionList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				setSelectedTransaction(transactionList.getSelectedValue());
			}
		});
		transactionList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					removeSelectedTransaction();
				}
			}
		});
		
		loadTransactions(transactions);
		
		JScrollPane scrollPane = new JScrollPane(transactionList);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		add(scrollPane, BorderLayout.CENTER);
	}
	
	private void loadTransactions(List<TransactionNode> newTransactions) {
		
		this.transactions = newTransactions;
		
		listModel.clear();
		if (newTransactions != null) {
			for (TransactionNode txn : newTransactions) {
				listModel.addElement(txn);
			}
		}
	}
	
	/**
	 * Old and new values differ on each real change, so listeners hear each selection once.
	 */
	private void setSelectedTransaction(Transaction transaction) {
		
		Transaction old = selectedTransaction;
		selectedTransaction = transaction;
		
		firePropertyChange(ServiceImageEditorMainPanel.ITEM_SELECTED, old, transaction);
	}
	
	private void removeSelectedTransaction() {
		
		TransactionNode txn = transactionList.getSelectedValue();
		
		if (readOnly || txn == null || transactions == null) {
			return;
		}
		
		transactions.remove(txn);
		listModel.removeElement(txn);
		
		firePropertyChange(ServiceImageEditorMainPanel.CONTENT_CHANGED, null, null);
	}
	
	/**
	 * The saved list is shown again and the current selection kept when it is still in it.
	 */
	protected void handleSaveAction(List<TransactionNode> statelessTransactions) {
		
		TransactionNode selected = transactionList.getSelectedValue();
		
		loadTransactions(statelessTransactions);
		
		if (selected != null && listModel.contains(selected)) {
			transactionList.setSelectedValue(selected, true);
		}
	}
	
	/**
	 * The reverted list holds other transaction objects, so the selection is cleared.
	 */
	protected void handleCancelAction(List<TransactionNode> statelessTransactions) {
		
		transactionList.clearSelection();
		
		loadTransactions(statelessTransactions);
		
		setSelectedTransaction(null);
	}
	
	@Override
	protected void editorModeChanged(boolean isReadOnly) {
		this.readOnly = isReadOnly;
	}
	
	@Override
	protected void destroy() {
		removePropertyChangeListener(ServiceImageEditorMainPanel.CONTENT_CHANGED, contentChangeListener);
		removePropertyChangeListener(ServiceImageEditorMainPanel.ITEM_SELECTED, transactionSelectionListener);
	}
}
