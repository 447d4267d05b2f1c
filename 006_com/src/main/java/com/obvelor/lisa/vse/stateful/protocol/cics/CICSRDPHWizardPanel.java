/*
 * Provides the recording-wizard step where the user builds CICS request actions with the help of
 * the programs seen while recording. On activation it fills a list with the conversational and
 * then the stateless transaction markers from the wizard's line judge, and it loads the protocol's
 * current actions into an editor table. When one marker and one action row are selected, the Match
 * button writes the marker's request operation into that row's match operation as a literal
 * regular expression. Saving checks the rows first and only then gives the protocol a copy of the
 * list.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TransactionList;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class CICSRDPHWizardPanel extends WizardStep
		implements ListSelectionListener, TableModelListener, ActionListener {
	private RecordingWizard wizard;
	private CICSRequestDPH protocol;
	/**
	 * Rebuilt on each activate call, so the list shows the line judge's current transactions.
	 */
	private ListListModel<Marker> transactionsModel;
	private JList transactionsList;
	private JButton match;
	private CICSRDPHEditor editor;

	CICSRDPHWizardPanel(RecordingWizard wizard, CICSRequestDPH protocol) {
		this.wizard = wizard;
		this.protocol = protocol;
		TransportProtocol transportProtocol = wizard.getTransportProtocol();
		transactionsList = new TransactionList(transportProtocol, protocol,
			true);
		transactionsList.setVisibleRowCount(10);
		match = new JButton("Match");
		editor = new CICSRDPHEditor();
		transactionsList.setSelectionMode(
			ListSelectionModel.SINGLE_SELECTION);
		match.setEnabled(false);
		setLayout(new ExpressionLayout());
		add(ClientUtils.makeTitleLabel("Observed Programs"),
				"name = 'opTitle'; w = max(w, transactions.w)");
		add(new JScrollPane(transactionsList),
				"name = 'transactions'; y = opTitle.by + 1; w = opTitle.w;" +
				" place: by = match.y - 4");
		add(match, "name = 'match'; size: y = transactions.by + 4; place: " +
				"x = (opTitle.w - w) / 2; y = parent.by - h");
		add(ClientUtils.makeTitleLabel("Actions"),
				"name = 'actionsTitle'; x = opTitle.rx + 4; rx = parent.rx");
		add(editor, "name = 'editor'; x = actionsTitle.x; y = actionsTitle.by" +
				" + 1; w = actionsTitle.w; place: by = parent.by");
		// Listens to selection in both the list and the action table, and to table model changes,
		// so the Match button's enabled state is recomputed after each of them.
		transactionsList.addListSelectionListener(this);
		match.addActionListener(this);
		editor.getTable().getModel().addTableModelListener(this);
		editor.getTable().getSelectionModel().addListSelectionListener(this);
	}
	@Override
	public Component getHeaderComponent() {
		return new TextMessage("Create actions against VSE requests using " +
				"the observed program names as references.", true).
			getComponent();
	}
	@Override
	public void activate() {
		LineJudge lineJudge = wizard.getLineJudge();
		wizard.getTestExec();
		wizard.getTransportProtocol();
		transactionsModel = new ListListModel<>(new LinkedList<Marker>());
		transactionsModel.addAll(lineJudge.getConversationalTransactions());
		transactionsModel.addAll(lineJudge.getStatelessTransactions());
		transactionsList.setModel(transactionsModel);
		editor.setActions(protocol.getActionList());
		wizard.resetAllMarkerDisplays(protocol);
		crossVerify();
	}
	@Override
	public boolean save() {
		// When a row lacks a required container name, the message is shown in an error dialog, the
		// protocol keeps its previous actions and false is returned; otherwise the protocol
		// receives the editor's copy.
		String message = editor.isEditorValid();
		if (message == null) {
			protocol.setActionList(editor.getActions());
		} else {
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
		}
		return message == null;
	}
	/**
	 * Enables Match only while both an action row and a transaction are selected; an index of -1
	 * on either side disables it.
	 */
	private void crossVerify() {
		JTable table = editor.getTable();
		int viewRow = table.getSelectedRow();
		int listRow = transactionsList.getSelectedIndex();
		match.setEnabled(viewRow >= 0 && listRow >= 0);
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips the interim events fired while a selection is still changing, so the check runs
		// once the selection settles.
		if (!e.getValueIsAdjusting()) crossVerify();
	}
	@Override
	public void tableChanged(TableModelEvent e) {
		crossVerify();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == match) setMatchOperation();
	}
	private void setMatchOperation() {
		JTable table = editor.getTable();
		int viewRow = table.getSelectedRow();
		Marker marker = (Marker) transactionsList.getSelectedValue();
		// Both a selected action row and a selected transaction are required; otherwise the click
		// changes nothing.
		if (viewRow >= 0 && marker != null) {
			Transaction transaction = marker.getTransaction(
				wizard.getRecordingSession().getTestExec(),
				wizard.getTransportProtocol(), protocol);
			// Quoting turns the operation text into a literal pattern, so characters such as '.'
			// or '*' in it carry no regular-expression meaning.
			String operation = Pattern.quote(
				transaction.getRequest().getOperation());
			// Going through the table model's setValueAt stores the pattern in the action and
			// redraws the row, which also shows the "for" word.
			table.getModel().setValueAt(operation, viewRow, CICSRDPHEditor.
				MATCH_OPERATION);
		}
	}
}
