/*
 * A modal dialog that lists the markers whose requests carry none of the starter tokens. A
 * background daemon thread fills it while a progress bar counts each marker examined. The thread
 * first gathers the tokens held by starter markers, then tests each tokenless starter and each
 * non-starter. A marker is listed unless its request has one of those tokens as a parameter, and a
 * marker forced stateless is always listed. Closing the dialog sets a shared cancel flag that the
 * thread checks before each marker, and list additions and the final layout change are passed to
 * the Swing event thread.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.vse.stateful.Session;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.controls.ProgressBar;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class StatelessListDialog extends JDialog implements ActionListener {
	
	private static Log log = LogFactory.getLog(StatelessListDialog.class.getName());
	
	private List<Marker> starters;
	private List<Marker> nonstarters;
	private ListListModel<Marker> txnModel;
	private TransportProtocol transportProtocol;
	
	private TransactionList txnList;
	private ProgressBar progress;
	private JButton close;
	/**
	 * Shared between the event thread, which sets it in dispose, and the worker thread, which
	 * polls it before each marker.
	 */
	private AtomicBoolean canceled;
	
	StatelessListDialog(JFrame owner, List<Marker> starters, List<Marker> nonstarters,
			TransportProtocol transportProtocol) {
		super(owner, ModuleLegacy.resources.get("vse.recorder.stateless.list.title"), true);
		this.starters = starters;
		this.nonstarters = nonstarters;
		this.transportProtocol = transportProtocol;
		
		this.txnList = new TransactionList(transportProtocol, null, true);
		this.txnModel = txnList.getTransactionList();
		this.progress = new ProgressBar();
		this.close = new JButton(ModuleLegacy.resources.get("vse.recorder.stateless.list.close"));
		this.canceled = new AtomicBoolean(false);
		
		this.txnList.setCellRenderer(new StripedListRenderer());
		// The scan bumps the bar once per starter and once per non-starter, so it reaches this
		// maximum when the scan finishes without being canceled.
		this.progress.setMaximum(starters.size() + nonstarters.size());
		this.close.setActionCommand("close");
		
		JComponent content = (JComponent) getContentPane();
		content.setLayout(new ExpressionLayout());
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		content.add(new JScrollPane(this.txnList), "name = 'list'; place: rx = parent.rx;" +
				" by = (progress.y | close.y) - 4");
		content.add(this.progress, "name = 'progress'; size: y = list.by + 4;" +
				" place: y = close.y - h - 4; rx = parent.rx");
		content.add(this.close, "name = 'close'; size: y = (progress.by | list.by) + 4;" +
				" place: x = (parent.rx - w) / 2; y = parent.by - h");
		ITKODialog.assignEnterEscButtons(content, null, this.close);
		
		close.addActionListener(this);
		
		// The scan runs off the event thread, so the dialog can be shown while the list fills.
		// Making it a daemon keeps the thread from holding the JVM open.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				populateList();
			}
		});
		thread.setName("Stateless-List-Dialog-Thread");
		thread.setDaemon(true);
		thread.start();
	}
	
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if (command.equals("close")) {
			dispose();
		}
	}
	
	/**
	 * Every close, whether by button or by window, goes through here, so the worker stops at its
	 * next check.
	 */
	public void dispose() {
		this.canceled.set(true);
		super.dispose();
	}
	
	private void populateList() {
		// Only starters that hold a token contribute to this list.
		List<String> tokens = new ArrayList<String>(starters.size());
		for (final Marker starter : starters) {
			if (canceled.get()) {
				return;
			}
			if (starter.getToken() != null) {
				tokens.add(starter.getToken());
			}
		}
		
		// Only starters with no token of their own are tested; starters that hold a token are
		// only counted, so the bar still reaches its maximum.
		for (final Marker marker : starters) {
			if (canceled.get()) {
				return;
			}
			if (marker.getToken() == null) {
				process(tokens, marker);
			} else {
				progress.bump();
			}
		}
		
		for (final Marker marker : nonstarters) {
			if (canceled.get()) {
				return;
			}
			process(tokens, marker);
		}
		
		// Reached only when the scan was not canceled; it hides the finished progress bar and lays
		// out the dialog again.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setVisible(false);
				((JComponent) getContentPane()).revalidate();
				getContentPane().repaint();
			}
		});
	}
	
	private void process(List<String> tokens, final Marker marker) {
		// A marker forced stateless skips the token test and is always listed. Any other marker is
		// only counted, and not listed, as soon as one starter token is found as a parameter of
		// its request.
		if (! marker.isForceStateless()) {
			Request request = marker.getTransaction(
					this.transportProtocol.getRecordingSession().getTestExec(),
					this.transportProtocol, null).getRequest();
			for (String token : tokens) {
				if (Session.getTokenParameter(request, token) != null) {
					progress.bump();
					return;
				}
			}
		}
		
		// The model is changed on the event thread because process runs on the worker thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txnModel.add(marker);
			}
		});
		progress.bump();
	}
	
}
