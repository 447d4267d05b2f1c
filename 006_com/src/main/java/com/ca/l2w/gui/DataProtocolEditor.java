package com.ca.l2w.gui;

import com.ca.l2w.LocalBundleServiceWrapper;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists the data protocols of one transport protocol and shows the configuration of the selected
 * one.
 */
public class DataProtocolEditor {

	private static final Log LOGGER = LogFactory.getLog(DataProtocolEditor.class);
	
	private final LocalBundleServiceWrapper.TphWrapper tphWrapper;
	
	public DataProtocolEditor(LocalBundleServiceWrapper.TphWrapper tphWrapper) {
		this.tphWrapper = tphWrapper;
	}
	
	/**
	 * The list is read from the builder each time, so every call shows the current data protocols.
	 */
	public JComponent getEditor() {
		
		DefaultListModel<LocalBundleServiceWrapper.DphWrapper> listModel = new DefaultListModel<>();
		try {
			for (LocalBundleServiceWrapper.DphWrapper dph : tphWrapper.getDphs()) {
				listModel.addElement(dph);
			}
		} catch (LisaException e) {
			LOGGER.error("Unable to read the data protocols", e);
		}
		
		JList<LocalBundleServiceWrapper.DphWrapper> dphList = new JList<>(listModel);
		dphList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dphList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, ((LocalBundleServiceWrapper.DphWrapper) value).getTypeName(), index, isSelected, cellHasFocus);
			}
		});
		
		JTextArea configArea = new JTextArea();
		configArea.setEditable(false);
		
		dphList.addListSelectionListener(e -> {
			LocalBundleServiceWrapper.DphWrapper dph = dphList.getSelectedValue();
			configArea.setText(dph == null || dph.getVsProtocolJSON() == null ? "" : dph.getVsProtocolJSON().getJSON().toString());
			configArea.setCaretPosition(0);
		});
		
		return new SplitTrayPanel(new JScrollPane(configArea), new JScrollPane(dphList), TrayOrientation.LEFT);
	}
}
