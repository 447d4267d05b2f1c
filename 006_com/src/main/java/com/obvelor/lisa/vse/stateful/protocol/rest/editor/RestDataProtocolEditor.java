package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrlAnalyser;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor panel for the URI rules of the REST data protocol.
 */
public class RestDataProtocolEditor extends JPanel {
	
	/** Serial version ID */
	private static final long serialVersionUID = 1L;

	/** Split pane containing URI rules and traffic instances */
	private JSplitPane mSplitPane;
	
	/** Uri rules displayed here */
	private BrandedTable rulesTable;
	
	/** The model holding the URI rules */
	private URIRulesTableModel rulesModel;
	
	/** Traffic instances displayed here */
	private BrandedTable instanceTable;
	
	/** The model holding the traffic instances */
	private ObservedInstanceModel mOim;
	
	/** Info text on the URI Rules */
	private TextMessage infoText1;
	
	/** Info text on the URI analyser control panel */
	private TextMessage uriAnalyserConfigText;
	
	/** Button to allow the user to change the URI analyser properties */
	private JButton uriAnalyserConfigButton;
	
	/** Button to allow the user to open the Unmatched Traffic dialog box */
	private JButton unmatchedTrafficButton;
	
	/** The currently selected rule */
	private int mnSelectedRule = -1;
	
	/** Recorder state */ 
	private boolean mbRecorder = false;
	
	/** The URL Analyser */
	private RestUrlAnalyser mAnalyser;
	
	/** The parent wizard */
	private RecordingWizard mWizard;
	
	/** Selection model of the URI rules table */
	protected ListSelectionModel mRulesSelectionModel;
	
	/**
	 * Creates a new RestDataProtocolEditor object.
	 */	
	public RestDataProtocolEditor() {
		mbRecorder = false;
		init();
	}
	
	/**
	 * Creates a new RestDataProtocolEditor object.
	 * @param wizard parent wizard
	 * @param config protocol config
	 */
	public RestDataProtocolEditor(RecordingWizard wizard, RestDataProtocolConfiguration config) {
		// Recorder mode depends only on whether a wizard is given. Every code path that uses
		// mWizard runs only when mbRecorder is true.
		if (wizard == null) {
			mbRecorder = false;
		} else {
			mbRecorder = true;
		}
		// config is dereferenced here, so it must not be null even when wizard is null.
		mAnalyser = config.getRestAnalyser();
		mWizard = wizard;
		init();
	}

	/**
	 * Sets the currently selected rule.
	 * @param nIndex row index of the selection row
	 */
	public void setSelectedRule(int nIndex) {
		mnSelectedRule = nIndex;
	}
	
	/**
	 * Returns the uri rules table.
	 * @return table
	 */
	public BrandedTable getRulesTable() {
		return rulesTable;
	}
	
	/**
	 * Move rule up action.
	 */
	private AbstractAction upAction = null;
	
	/**
	 * Move rule down action.
	 */
	private AbstractAction downAction = null;
	
	/**
	 * Delete rule action.
	 */
	private AbstractAction delAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			doDelAction();
		}
	};
			
	/**
	 * Build the editor view and initialize gui components.
	 */
	private void init() {
		setLayout(new ExpressionLayout());

		// The table is built over this model, so the model must exist before rulesTable.
		rulesModel = new URIRulesTableModel(this, mAnalyser);
		rulesTable = new BrandedTable(rulesModel, rulesModel, true,
				ModuleVSE.resources.get("HTTPRestDPH.editor.URITableTitle"));
		rulesModel.setEditor(this);
		rulesTable.disablePopupMenu();
		rulesTable.getButtonPanel().removeFind();		
		// Single selection keeps getSelectedRow the only rule that the up, down and delete actions
		// work on.
		rulesTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rulesTable.getTable().setColumnSelectionAllowed(false);

		// In recorder mode the rules table is placed inside a vertical split pane, with matched
		// traffic below it. Without a wizard the table fills the panel alone.
		if (mbRecorder) {
			mSplitPane = new JSplitPane();
			
			infoText1 = new TextMessage(ModuleVSE.resources.get("HTTPRestDPH.editor.infoText1"), true);
			infoText1.applyColors(null, ClientUtils.getSystemWindowBgColor());
			// Layout expressions refer to components by their name strings, such as infoText1.by
			// or uriAnalyserConfigButton.x. Renaming a component means updating every expression
			// that refers to it.
			add(infoText1.getComponent(), "name = 'infoText1' place: rx = parent.rx;");
			
			unmatchedTrafficButton = new JButton(ModuleVSE.resources.get("HTTPRestDPH.editor.unMatchedTraffic"));
			add(unmatchedTrafficButton, "name = 'unmatchedTrafficButton' y = infoText1.by + 4; x = parent.rx - w;");
						
			uriAnalyserConfigText = 
					new TextMessage(ModuleVSE.resources.get("HTTPRestDPH.editor.URIAnalyserConfigText1"), true);
			uriAnalyserConfigText.applyColors(null, ClientUtils.getSystemWindowBgColor());
			add(uriAnalyserConfigText.getComponent(), 
				"name = 'uriAnalyserConfigText' x = parent.x; y = infoText1.by + 4; place: rx = uriAnalyserConfigButton.x - 4; ");
			
			uriAnalyserConfigButton = new JButton(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserPropertiesButton"));
			add(uriAnalyserConfigButton, "name = 'uriAnalyserConfigButton' y = infoText1.by + 4; x = unmatchedTrafficButton.x - w; ");
					
			// The split pane starts below the analyser text and stretches to the right and bottom
			// edges of the panel.
			add(mSplitPane, "name='splitPane' x = parent.x; y = uriAnalyserConfigText.by; rx = parent.rx; by=parent.by");
			mSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			mSplitPane.add(rulesTable, JSplitPane.TOP);
			
			uriAnalyserConfigButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					URIAnalyserConfigDialog dialog = new URIAnalyserConfigDialog((JFrame) mWizard.getRootPane().getParent());
					dialog.setMaxChanges(RestUrlAnalyser.getMaxChanges());
					dialog.setStartPosition(RestUrlAnalyser.getStartPosition());
					dialog.setIdRegExPattern(RestUrlAnalyser.getIdPattern());
					dialog.setParamPrefix(RestUrlAnalyser.getParameterBaseName());
					int nStartPosition;
					int nMaxChanges;
					String sParamPrefix;
					
					// Show the dialog again until a valid parameter base name is entered
					for(;;) {
						dialog.setVisible(true);
						// Any result other than 0 closes the dialog without applying anything. The
						// analyser keeps all its earlier settings.
						if (dialog.getResult() != 0) {
							return;
						}
						nStartPosition = dialog.getStartPosition();
						nMaxChanges = dialog.getMaxChanges();
						String sIdPattern = dialog.getIdRegExPattern();
						sParamPrefix = dialog.getParamPrefix();
						if (!RestUrlAnalyser.setIdPattern(sIdPattern)) {
							JOptionPane.showMessageDialog((JFrame) mWizard.getRootPane().getParent(), 
									ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.InvalidIdRegEx.message"), 
									ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.InvalidIdRegEx.title"), 
									JOptionPane.ERROR_MESSAGE);
							continue;
						}
						if (!RestUrlAnalyser.setParameterBaseName(sParamPrefix)) {
							JOptionPane.showMessageDialog((JFrame) mWizard.getRootPane().getParent(), 
									ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.InvalidParamBaseName.message"), 
									ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.InvalidParamBaseName.title"), 
									JOptionPane.ERROR_MESSAGE);
						} else {
							break;
						}
					}
					
					// Start position and max changes are applied only after the loop has accepted
					// the base name, so a cancelled dialog never changes them.
					RestUrlAnalyser.setMaxChanges(nMaxChanges);
					RestUrlAnalyser.setStartPosition(nStartPosition);
					RestUrlAnalyser.setParameterBaseName(sParamPrefix);
					
					String sPleaseWait = ModuleVSE.resources.get("HTTPRestDPH.editor.PleaseWait");
					String sGeneratingURIRules = ModuleVSE.resources.get("HTTPRestDPH.editor.GeneratingURIRules");
					ProcessingDialog processingDialog = ProcessingDialog.makeProcessingDialog(mWizard.getRootPane().getParent(), 
					sPleaseWait, sGeneratingURIRules, false);
					
					// With no processing dialog available, the same regeneration runs on the
					// calling thread instead.
					if (processingDialog != null) {
						try {
							processingDialog.doTask(new ProcessingCallback() {
								// do some processing in the background
							    public void doCallback(Object data) throws Throwable {
									Thread.currentThread().sleep(1000);
									updateUrl();
									rulesModel.loadRules(mAnalyser.generateRules().getUrls());
									// Regenerating replaces the whole rule list, so no old row
									// index still means anything. Resetting to -1 and calling
									// newRuleSelected(-1) removes the up/down/delete actions and
									// empties the traffic table.
									mnSelectedRule = -1;
									rulesTable.getTable().clearSelection();
									rulesModel.fireTableDataChanged();
									newRuleSelected(mnSelectedRule);
								}
							 }, null);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					} else {
						// run in the foreground
						updateUrl();
						rulesModel.loadRules(mAnalyser.generateRules().getUrls());
						mnSelectedRule = -1;
						newRuleSelected(mnSelectedRule);
						rulesTable.getTable().clearSelection();
						rulesModel.fireTableDataChanged();						
					}
				}
			});
			
			unmatchedTrafficButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					UnmatchedTrafficDialog dialog = 
							new UnmatchedTrafficDialog((JFrame) mWizard.getRootPane().getParent(), mWizard, mAnalyser);
					dialog.setVisible(true);
				}
			});			
		} else {
			add(rulesTable, "name='urirules'  place: rx = parent.rx; by = parent.by");
		}
		// The traffic table exists only in recorder mode. instanceTable is null otherwise, and
		// every use of it is guarded by mbRecorder.
		if (mbRecorder) {
			mOim = new ObservedInstanceModel();
			instanceTable = new BrandedTable(null, mOim, true,
					ModuleVSE.resources.get("HTTPRestDPH.editor.SampleTrafficTableTitle"));
			instanceTable.disablePopupMenu();
			mSplitPane.add(instanceTable, JSplitPane.BOTTOM);
		}

		rulesTable.getTable().setCellSelectionEnabled(true);			
		rulesTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				int nNewRuleSelected = rulesTable.getTable().getSelectedRow();
				// This keeps a selection index past the end, for example one left over after rows
				// were removed, on the last remaining row.
				if (nNewRuleSelected >= rulesTable.getTable().getRowCount()) {
					nNewRuleSelected = rulesTable.getTable().getRowCount()-1;
				}
				newRuleSelected(nNewRuleSelected);
			}
		});		
	}

	/**
	 * Reload the analyser with the operations of all recorded traffic.
	 */
	public void updateUrl() {
		// The analyser is cleared first, so it holds only the operations of the current recording:
		// stateless transactions, then every transaction of every session.
		TrafficMerger.TransactionIterator trafficIt = mWizard.getLineJudge().getStatelessIterator();
		TrafficMerger.ConversationIterator convIt = mWizard.getLineJudge().getSessionIterator();
		mAnalyser.clear();
		while (trafficIt.hasNext()) {
			Transaction t = trafficIt.next();
			mAnalyser.add(t.getRequest().getOperation());
		}
		while (convIt.hasNext()) {
			TrafficMerger.TransactionIterator transIt = convIt.next();
			while (transIt.hasNext()) {
				Transaction t = transIt.next();
				mAnalyser.add(t.getRequest().getOperation());
			}
		}
	}
	
	/** 
	 * A new rule has been selected for view, so check to see if the traffic
	 * related to this set of rules has already been extracted, if not
	 * filter the current traffic and extract the matching traffic.
	 */
	public void newRuleSelected(int nNewSelectedRow) {
		if (nNewSelectedRow == -1) {
			rulesTable.getButtonPanel().setUpAction(null);
			rulesTable.getButtonPanel().setDownAction(null);
			rulesTable.getButtonPanel().setDelAction(null);
		}
		// Reselecting the row already shown does nothing, so cached traffic is not rebuilt on
		// repeated selection events.
		if ((nNewSelectedRow>-1) && (nNewSelectedRow != mnSelectedRule)) { 
			// The first row gets no up action and the last row gets no down action. For a single
			// rule, both are null and only delete remains.
			if (nNewSelectedRow == 0) {
				upAction = null;
			} else {
				upAction = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						doUpAction();
					}
				};					
			}
			if (nNewSelectedRow == (rulesTable.getModel().getRowCount()-1)) {
				downAction = null;				
			} else {
				downAction = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						doDownAction();
					}
				};					
			}
			rulesTable.getButtonPanel().setUpAction(upAction);
			rulesTable.getButtonPanel().setDownAction(downAction);
			rulesTable.getButtonPanel().setDelAction(delAction);

			if (mbRecorder) {
				URIRulesTableModel.RuleAndTraffic rat = 
						((URIRulesTableModel)rulesTable.getModel()).getRuleAndTraffic(nNewSelectedRow);
				// Matching traffic is computed once per rule and reused until InvalidateTraffic
				// marks it stale after a delete or move.
				if (rat.getIsTrafficValid() == false) {
					List<String> matches = new LinkedList<String>();
					// The empty list is attached to the rule before it is filled, so the rule
					// holds the same list the matcher appends to.
					rat.setMatchingTraffic(matches);
					
					TrafficMerger.TransactionIterator it = mWizard.getLineJudge().getStatelessIterator();
					TrafficMerger.ConversationIterator convIt = mWizard.getLineJudge().getSessionIterator();
					final String sRule = rat.getRule().getUrl();
					// Above 1000 recorded transactions, matching runs through the processing
					// dialog. Smaller recordings are matched directly on this thread.
					if (mWizard.getLineJudge().getTransactionCount() > 1000) {
						String sPleaseWait = ModuleVSE.resources.get("HTTPRestDPH.editor.PleaseWait");
						String sProcessingTraffic = ModuleVSE.resources.get("HTTPRestDPH.editor.ProcessingTraffic");
						ProcessingDialog processingDialog = 
								ProcessingDialog.makeProcessingDialog(mWizard.getRootPane().getParent(), 
										sPleaseWait, sProcessingTraffic, false);

						if (processingDialog != null) {
							try {
								processingDialog.doTask(new ProcessingCallback() {
									// do some processing in the background
								    public void doCallback(Object data) throws Throwable {
										Thread.currentThread().sleep(1000);
										// Stateless traffic is matched first and session traffic
										// second, both into the same list, so stateless matches
										// come first in the table.
										showMatchedTraffic(sRule, it, convIt, matches);
										mnSelectedRule = nNewSelectedRow;
									}
								 }, null);
						 	} catch (Throwable e) {
							 	e.printStackTrace();
						 	}						
						} else {
							showMatchedTraffic(sRule, it, convIt, matches);
						}
					} else {
						showMatchedTraffic(sRule, it, convIt, matches);
						// This reselects the row in the table after its traffic model has been
						// replaced, in the direct path only.
						rulesTable.getTable().setRowSelectionInterval(nNewSelectedRow, nNewSelectedRow);
					}
					// The rule is marked valid here in both paths, including when the processing
					// dialog is used.
					rat.setIsMatchingTrafficValid(true);
				} else {
					mOim = new ObservedInstanceModel();
					mOim.setData(rat.getMatchingTraffic());
					instanceTable.getTable().setModel(mOim);					
				}
				// mnSelectedRule is updated only in recorder mode. Without a wizard, every later
				// selection counts as a new row.
				mnSelectedRule = nNewSelectedRow;
			}
		}
		// This runs after the branch above. A cleared selection in recorder mode always leaves an
		// empty traffic table.
		if (nNewSelectedRow == -1 && mbRecorder) {
			// Nothing selected, so unconditionally empty traffic display
			mOim = new ObservedInstanceModel();
			instanceTable.getTable().setModel(mOim);
		}
	}
	
	/**
	 * Matches the stateless and then the session traffic against the rule into matches, and shows
	 * the matches in the instance table.
	 */
	private void showMatchedTraffic(String sRule, TrafficMerger.TransactionIterator it,
			TrafficMerger.ConversationIterator convIt, List<String> matches) {
		URIEditorUtils.getMatchedTraffic(mAnalyser, sRule, it, matches);
		URIEditorUtils.getMatchedTraffic(mAnalyser, sRule, convIt, matches);
		mOim = new ObservedInstanceModel();
		mOim.setData(matches);
		instanceTable.getTable().setModel(mOim);
	}
	
	/**
	 * Delete selected rule.
	 */
	public void doDelAction() {
		// Deleting a row moves every later rule up by one, so cached traffic is invalidated from
		// the selected row to the end. For example, with 5 rules and row 2 deleted, rows 2, 3 and
		// 4 are invalidated before the delete.
		int nSelectedRule = rulesTable.getTable().getSelectedRow();
		int nRuleCount = rulesModel.getRowCount();
		for (int nRule=nSelectedRule;nRule<nRuleCount;nRule++) {
			rulesModel.getRuleAndTraffic(nRule).InvalidateTraffic();
		}
		rulesModel.delRow(rulesTable.getTable());
	}
	
	/**
	 * Move selected rule up.
	 */
	public void doUpAction() {
		// Moving up swaps the selected row with the one above, so the cached traffic of both rows
		// is dropped. The up action exists only when the row is not 0, so nSelectedRule-1 is at
		// least 0.
		int nSelectedRule = rulesTable.getTable().getSelectedRow();
		rulesModel.getRuleAndTraffic(nSelectedRule).InvalidateTraffic();
		rulesModel.getRuleAndTraffic(nSelectedRule-1).InvalidateTraffic();
		rulesModel.moveRowUp(rulesTable.getTable());
	}
	
	/**
	 * Move selected rule down.
	 */	
	public void doDownAction() {
		// Moving down swaps with the row below. The down action is withheld on the last row, so
		// nSelectedRule+1 stays within the row count.
		int nSelectedRule = rulesTable.getTable().getSelectedRow();
		rulesModel.getRuleAndTraffic(nSelectedRule).InvalidateTraffic();
		rulesModel.getRuleAndTraffic(nSelectedRule+1).InvalidateTraffic();
		rulesModel.moveRowDown(rulesTable.getTable());
	}
	
	/**
	 * Display this protocol config editor.
	 * @param config protocol config to display
	 */
	public void display(RestDataProtocolConfiguration config) {
		mAnalyser = config.getRestAnalyser();
		//	See if we have any URI Rules in the store, if not auto generate
		if (mbRecorder && !mAnalyser.hasGeneratedRules()) {
			String sPleaseWait = ModuleVSE.resources.get("HTTPRestDPH.editor.PleaseWait");
			String sGeneratingURIRules = ModuleVSE.resources.get("HTTPRestDPH.editor.GeneratingURIRules");
			ProcessingDialog processingDialog = ProcessingDialog.makeProcessingDialog(mWizard.getRootPane().getParent(), 
					sPleaseWait, sGeneratingURIRules, false);
			
			if (processingDialog != null) {
				try {
					processingDialog.doTask(new ProcessingCallback() {
						// do some processing in the background
					    public void doCallback(Object data) throws Throwable {
							rulesModel.loadRules(mAnalyser.generateRules().getUrls());
							rulesModel.fireTableDataChanged();
							// Newly generated rules start with no selected row.
							mnSelectedRule = -1;								
						}
					 }, null);
				} catch (Throwable e) {
					e.printStackTrace();
				}						
			} else {
				// run in the foreground
				rulesModel.loadRules(mAnalyser.generateRules().getUrls());
				rulesModel.fireTableDataChanged();
				mnSelectedRule = -1;
			}
		} else {
			rulesModel.loadRules(mAnalyser.getRules().getUrls());
		}
	}
	
	/**
	 * Update the protocol config with the current state of the editor.
	 * @param dataProtocolConfig protocol config to update
	 * @return true if updated ok
	 */
	public boolean save(RestDataProtocolConfiguration dataProtocolConfig) {
		// The analyser is stored in the config by reference, so later edits made through this
		// editor also reach the config.
		dataProtocolConfig.setRestAnalyser(mAnalyser);
		return true;
	}
	
	/** 
	 * Check to see if all the editor components are valid.
	 * @param config protocol config to check
	 * @return error message or null if Ok
	 */
	public String isEditorValid(RestDataProtocolConfiguration config) {
		// This always returns null, so the editor is always reported as valid.
		return null;
	}	
}
