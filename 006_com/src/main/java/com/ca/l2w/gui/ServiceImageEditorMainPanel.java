/*
 * Top-level service image editor: it takes the image from a ServiceImageProvider, lists its
 * stateless transactions in a transaction panel, and shows the selected one in a details panel.
 * Selection events from the transaction panel go through setSelectedTransaction, and
 * content-change events from either child enable Save and Cancel. Save flushes pending edits into
 * the image and writes it through the provider. Cancel replaces the image with the provider's
 * reverted image. The constructor must load the image before building the UI, because the
 * transaction panel is created from it.
 */
package com.ca.l2w.gui;

import com.ca.l2w.FontUtil;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.ServiceImageProvider;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceImageEditorMainPanel extends ServiceImageEditorPanel {

	private static final Log LOGGER = LogFactory.getLog(ServiceImageEditorMainPanel.class);
	
	private static final Color BACKGROUND = LAFUtil.getSeparatorColor();
	
	 /**
	  * Property names: the children fire CONTENT_CHANGED, and both this panel and the details
	  * panel listen for it.
	  */
	 public static String CONTENT_CHANGED = "CONTENT_CHANGED";
	 public static String ITEM_SELECTED = "ITEM_SELECTED";
	
	
	private boolean readOnly;
	/**
	 * Last enabled state recorded for Save and Cancel; editorModeChanged uses it to restore the
	 * buttons after leaving read-only mode.
	 */
	private boolean lastSavedState;
	
	private ServiceImageTransactionPanel transactionPanel;
	
	private ServiceImageTransactionDetailsPanel transactionDetailsPanel;
	
	private JButton saveButton, cancelButton;
	private JLabel operationLabel;
	
	private Transaction selectedTransaction;
	
	private ServiceImage image;
	
	private ServiceImageProvider siUtil;
	
	private PropertyChangeListener contentChangeListener;
	private PropertyChangeListener transactionSelectionListener;
	
	public ServiceImageEditorMainPanel(File mar, LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder, boolean readOnly) {
		
		this.readOnly = readOnly;
		
		siUtil = new ServiceImageProvider(mar, builder);
		
		readServiceImageFromMar();

		buildEditorUI();
		
		// Read-only mode is on only when the new value is the Character 'Y'; null or any other
		// character makes the editor editable.
		addPropertyChangeListener("READ_ONLY", e -> editorModeChanged(e.getNewValue() != null && 'Y' ==  (Character) e.getNewValue())); 
		
		//listen to archive change and update content
		listenerList.add(ChangeListener.class, e -> {
			// Reloads the provider from the new archive; events whose source is not a File are
			// ignored.
			if (e.getSource() != null && e.getSource() instanceof File) {
				siUtil.setModelArchive((File) e.getSource());
			}
		});
	}
	
	@Override
	protected void editorModeChanged(boolean readOnly) {
		
		this.readOnly = readOnly;
		
		transactionPanel.editorModeChanged(readOnly);
		transactionDetailsPanel.editorModeChanged(readOnly);
		
		// Passes updateLast=false so the recorded state survives a mode change. With unsaved
		// edits, switching to read-only disables both buttons while lastSavedState stays true, and
		// switching back re-enables them.
		updateSaveCancel(!readOnly && lastSavedState, false);
	}
	
	private void buildEditorUI() {
		
		setLayout(new BorderLayout());
		
		ClientUtils.LisaPlainTitlePanel title = ProjectListPanel.setupTitle(ModuleL2W.resources.get("autogen.ca.l2w.gui.ServiceImageEditorPanel.title"), false);
		title.setBackground(BACKGROUND);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		
		saveButton = ButtonManagerL2W.makePlainBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.ServiceImageEditorPanel.save"), null, e -> {
						if (!readOnly) {
							
							// Commits edits still held in the request and response panels to the
							// transaction before the image is written.
							if (transactionDetailsPanel != null) {
								transactionDetailsPanel.updateChangedContent();
							}

							try {
								saveServiceImage();
								transactionPanel.handleSaveAction(image.getStatelessTransactions());
								updateSaveCancel(false, true);
								
							} catch (LisaException e1) {
								LOGGER.error("Unable to save Service Image", e1);
								LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ServiceImageEditorMainPanel.str.0"), e1.getMessage(), e1);
							}
						}
													});
		cancelButton = ButtonManagerL2W.makePlainButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.ServiceImageEditorPanel.cancel"), null, e -> {
														if (!readOnly) {
															// Takes the image back from the provider and hands
															// its transactions to the transaction panel so the
															// list matches it again.
															image = siUtil.revertServiceImage();
															transactionPanel.handleCancelAction(image.getStatelessTransactions()); //revert to SI
															updateSaveCancel(false, true);
														}
													});
		
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		
		// Both buttons start disabled. This call must follow their creation because
		// updateSaveCancel dereferences them.
		updateSaveCancel(false, true);
		
		JPanel header = new JPanel(new BorderLayout());
		
		header.add(title, BorderLayout.PAGE_START);
		
		// Any content change from a child enables Save and Cancel and records that state.
		contentChangeListener = evt -> updateSaveCancel(true, true);
		transactionSelectionListener = evt -> setSelectedTransaction((Transaction) evt.getNewValue()); 
		
		operationLabel = new JLabel();
		operationLabel.setFont(FontUtil.deriveTitleRegular(18f));
		
		transactionDetailsPanel = new ServiceImageTransactionDetailsPanel(readOnly);
		transactionDetailsPanel.addPropertyChangeListener(CONTENT_CHANGED, contentChangeListener);
		
		// Relies on image having been loaded by readServiceImageFromMar in the constructor.
		transactionPanel = new ServiceImageTransactionPanel(image.getStatelessTransactions(), readOnly, contentChangeListener, transactionSelectionListener);
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		
		headerPanel.add(operationLabel, BorderLayout.LINE_START);
		headerPanel.add(buttonPanel, BorderLayout.LINE_END);
		
		JPanel headerNTxnDetailsPanel = new JPanel(new BorderLayout());
		
		headerNTxnDetailsPanel.add(headerPanel, BorderLayout.PAGE_START);
		headerNTxnDetailsPanel.add(transactionDetailsPanel, BorderLayout.CENTER);
		
		transactionDetailsPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));
		
		SplitTrayPanel contentPane = new SplitTrayPanel(headerNTxnDetailsPanel, transactionPanel, TrayOrientation.LEFT);
		
		add(header, BorderLayout.PAGE_START);
		add(contentPane, BorderLayout.CENTER);
		
		setBorder(BorderFactory.createEmptyBorder());
	}

	private void updateSaveCancel(boolean enabled, boolean updateLast) {
		
		if (updateLast) {
			lastSavedState = enabled;
		}
		
		this.saveButton.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
	}
	
	@Override
	protected void destroy() {

		transactionPanel.destroy();
		transactionDetailsPanel.destroy();
	}
	
	private void setSelectedTransaction(Transaction selectedTransaction) {
		
		if (transactionDetailsPanel != null) {
			// Commits pending edits of the previously shown transaction before the details panel
			// switches to the new one.
			transactionDetailsPanel.finishEditing();
			transactionDetailsPanel.updateChangedContent();
		}
		
		this.selectedTransaction = selectedTransaction;
		
		//add a default response
		if (this.selectedTransaction != null && this.selectedTransaction.getResponses().isEmpty()) {
			this.selectedTransaction.getResponses().add(image.getUnknownStatelessRequestResponse().createCopy());
		}
		
		transactionDetailsPanel.setCurrentTransaction(selectedTransaction);
		operationLabel.setText(selectedTransaction == null? "" : selectedTransaction.getRequest().getOperation());
	}
	
	private void saveServiceImage() throws LisaException {
		
		siUtil.saveServiceImage(image);

		// Component.firePropertyChange still delivers events whose old and new values are both
		// null, so listeners hear every save.
		firePropertyChange("SERVICE_IMAGE_SAVED", null, null);
	}
	
	private void readServiceImageFromMar() {
		image = siUtil.getServiceImage();
	}
	
	@Override
	public JComponent getComponent() {
		return this;
	}

}
