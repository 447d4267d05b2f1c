/*
 * Shows an interactive walk-through's execution history as a list, a combo box for picking the
 * next node to run, and a row of control buttons, all of which drive the owning WalkThruPanel.
 * updateList rebuilds the list from the walk-through info's node execution history. When
 * parent.checkNextNode returns null, it holds back the last history entry and shows it as the
 * combo's selected item instead. Selecting a list row forwards the index to
 * parent.setSelectedNode, choosing a combo entry calls parent.changeNextNode, and the buttons call
 * the parent's step, auto-run, restart, save, load, close and watch-window operations.
 * refreshChangeNodeCombo must fill the combo before updateList runs, because name lookups treat
 * the blank entry it appends last as the "not found" slot. destroy detaches the listeners and
 * actions this panel set up.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class NodeListPanel extends JPanel {
	/**
	 * Icons for lblNextNode: setIconChangeNode picks the red one for a node told to fail and the
	 * green one otherwise.
	 */
	private static ImageIcon redBall = ModuleLegacy.resources.getIcon("icon.redball");

	private static ImageIcon greenBall = ModuleLegacy.resources.getIcon("icon.greenball");
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.NodeListPanel");
	WalkThruPanel parent;
	JList nodeList = new JList();
	JComboBox changeNode = new JComboBox();
	/**
	 * Kept in a field so that destroy can remove exactly the listener that getNodeListPane
	 * registered.
	 */
	private ListSelectionListener selListener;

	public NodeListPanel(WalkThruPanel parent) {
		this.parent = parent;
		init();
	}

	/**
	 * Lets callers observe history-list selection alongside the internal listener that syncs the
	 * parent's selected node.
	 */
	public void addListSelectionListener(ListSelectionListener listSelectionListener) {
		if (nodeList != null) {
			nodeList.addListSelectionListener(listSelectionListener);
		}
	}

	public void removeListSelectionListener(ListSelectionListener listSelectionListener) {
		if (nodeList != null) {
			nodeList.removeListSelectionListener(listSelectionListener);
		}
	}

	private void init() {
		// The combo panel is built first, so the renderer, item listener, initial tooltip, colour
		// and icon are all in place before refreshChangeNodeCombo gives the combo its model.
		JPanel pnlMiddle = new JPanel(new NodeListLayout());
		JPanel pnlCombo = getChangeNodeComboPanel();
		refreshChangeNodeCombo();
		pnlMiddle.add(getNodeListPane());
		pnlMiddle.add(pnlCombo);
		pnlMiddle.setBackground(ClientUtils.WHITE);
		setLayout(new BorderLayout());
		add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("nlp.execHistory.l")), BorderLayout.NORTH);
		add(pnlMiddle, BorderLayout.CENTER);
		add(getButtons(), BorderLayout.SOUTH);
	}

	JLabel lblNextNode = new JLabel();

	/**
	 * Places the status ball label left of the combo; the combo starts with the green "ready to
	 * execute" look until updateList sets the real state.
	 */
	private JPanel getChangeNodeComboPanel() {
		initChangeNodeCombo();
		setIconChangeNode(false);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setBackground(Color.WHITE);
		changeNode.setBackground(Color.WHITE);
		changeNode.setForeground(Color.BLACK);
		pnl.add(lblNextNode, BorderLayout.WEST);
		pnl.add(changeNode, BorderLayout.CENTER);
		return pnl;
	}

	private void initChangeNodeCombo() {
		changeNode.setRenderer(new ChangeNodeComboCellRenderer(parent));
		setChangeNodeComboTooltip(false);
		setChangeNodeComboForeground(false);
		// Reacts only to SELECTED events, because JComboBox fires a DESELECTED event for the old
		// item on every change as well.
		changeNode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				// The trailing blank entry means "no next node", so choosing it changes nothing in
				// the parent.
				if (changeNode.getSelectedIndex() == (changeNode.getItemCount() - 1)) {
					return;
				}
				// A non-null result means the next node may not be changed now. The combo snaps
				// back to the blank entry, and the SELECTED event that this fires returns at the
				// check above.
				if (parent.checkNextNode(parent.getWalkThruInfo().getTs()) != null) {
					changeNode.setSelectedIndex(changeNode.getItemCount() - 1);
					return;
				} else {
					parent.changeNextNode(((TestNodeInfo) changeNode.getSelectedItem()).getName());
				}
				// Deferred to the event queue, so the colour reflects the selection that is
				// current once this event has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setChangeNodeComboForeground(((TestNodeInfo) changeNode.getSelectedItem()).isNodeFailedType());
					}
				});
			}
		});
	}

	/**
	 * Tooltip text for the combo. The fail variant is used when the next node is one that has been
	 * told to fail.
	 */
	private void setChangeNodeComboTooltip(boolean failNode) {
		if (!failNode) {
			changeNode.setToolTipText(ModuleLegacy.resources.get("editor.walkthru.ready2exec"));
		} else {
			changeNode.setToolTipText(ModuleLegacy.resources.get("editor.walkthru.toldtofail"));
		}
	}

	private void setChangeNodeComboForeground(boolean failNode) {
		if (!failNode) {
			changeNode.setForeground(ClientUtils.GREEN);
		} else {
			changeNode.setForeground(ClientUtils.RED);
		}
	}

	private JScrollPane getNodeListPane() {
		JScrollPane jsp = new JScrollPane(nodeList);
		nodeList.setCellRenderer(new ITRListCellRenderer(parent));
		// Every selection change pushes the index to the parent and scrolls it into view. An empty
		// selection passes -1 to both calls.
		selListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				parent.setSelectedNode(nodeList.getSelectedIndex());
				nodeList.ensureIndexIsVisible(nodeList.getSelectedIndex());
			}
		};
		nodeList.addListSelectionListener(selListener);
		return jsp;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	ParameterList state = new ParameterList();
	ParametersTableModel pm = new ParametersTableModel(state);
	BrandedTable stateTable;
	private static ImageIcon playIcon = ModuleLegacy.resources.getIcon("icon.new.play");
	private static ImageIcon stopIcon = ModuleLegacy.resources.getIcon("icon.new.stop");
	private boolean autoRun = false;

	/**
	 * Each call toggles between auto-run and manual stepping. The Swing changes and the parent
	 * calls are queued with invokeLater, so they run on the event thread after the current event.
	 */
	public void setAutoRunButtonStatus() {
		autoRun = !autoRun; // flip it
		// Turning auto-run on disables single-step, swaps in the stop icon and starts execution
		// with the next node. isAutoRun exposes the flag to the parent.
		if (autoRun) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stepRunTestButton.setEnabled(false);
					startStopTestRunButton.setIcon(stopIcon);
					startStopTestRunButton.setToolTipText(ModuleLegacy.resources.get("itr.comm.running"));
					parent.executeNextNode();
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stepRunTestButton.setEnabled(true);
					startStopTestRunButton.setIcon(playIcon);
					startStopTestRunButton.setToolTipText(ModuleLegacy.resources.get("itr.comm.autorun"));
					// if auto cleanup is on and we reached the end
					if (parent.getPrefsPanel().isAutoCleanupAutoOn()
							&& parent.checkNextNode(parent.getWalkThruInfo().getTs()) == null) {
						parent.endTest();
						LisaGuiPanel.infoMsg(NodeListPanel.this, WalkThruPanel.title,
								ModuleLegacy.resources.get("itr.autoEnd.msg"));
					}
				}
			});
		}
	}

	private JButton startStopTestRunButton; // switches between playing and stopping
	private JButton stepRunTestButton; // step execution (disabled when auto run is on)
	private JButton restart;
	private JButton save;
	private JButton load;
	private JButton delete;
	private JButton watch;

	/**
	 * Undoes this panel's wiring: the selection listener, the actions registered on every button,
	 * the list, the combo and the panel, and then the list contents.
	 */
	public void destroy() {
		nodeList.removeListSelectionListener(selListener);
		ActionManager.unregisterAll(stepRunTestButton);
		ActionManager.unregisterAll(startStopTestRunButton);
		ActionManager.unregisterAll(restart);
		ActionManager.unregisterAll(save);
		ActionManager.unregisterAll(load);
		ActionManager.unregisterAll(delete);
		ActionManager.unregisterAll(watch);
		ActionManager.unregisterAll(nodeList);
		ActionManager.unregisterAll(changeNode);
		ActionManager.unregisterAll(this);
		// removeAll is queued, while the model swap just below runs at once. The list is emptied
		// immediately by giving it the model of a fresh, empty JList.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				nodeList.removeAll();
			}
		});
		nodeList.setModel(new JList().getModel());
		// Removes every container listener on the parent, not only ones added by this panel.
		if (parent != null) {
			ContainerListener containerListeners[] = parent.getContainerListeners();
			if (containerListeners != null) {
				for (int i = 0; i < containerListeners.length; i++) {
					parent.removeContainerListener(containerListeners[i]);
				}
			}
		}
	}

	private JPanel getButtons() {
		// GridLayout uses the row count when it is non-zero, so all seven buttons share one row
		// despite the column count of 5.
		JPanel buttons = new LisaGradientPanel(new GridLayout(1, 5));
		buttons.setBorder(BorderFactory.createEmptyBorder(1, 20, 1, 20));
		// The platform's menu-shortcut modifier is combined with Right, P and Left to make
		// keyboard shortcuts for step, start/stop and restart.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		stepRunTestButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("nlp.execNextNode.tt"),
				ModuleLegacy.resources.getIcon("icon.new.nextstep"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// this is always a one-off, since it's disabled if autorun's on
						parent.executeNextNode();
					} // end of actionPerformed
				} // end of ActionListener
		);
		// The stroke is assigned through the parent, so the shortcut belongs to the whole
		// walk-through panel rather than only this button.
		ITKODialog.assignKeyStrokeToButton(parent, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mask), stepRunTestButton);
		buttons.add(stepRunTestButton);
		startStopTestRunButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.autorun"), playIcon,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Failures while toggling auto-run are logged rather than propagated out
						// of the button handler; restart does the same.
						try {
							setAutoRunButtonStatus();
						} catch (Exception ex) {
							cat.error("Failed trying to start/stop running ITR", ex);
						}
					} // end of actionPerformed
				} // end of ActionListener
		);
		ITKODialog.assignKeyStrokeToButton(parent, KeyStroke.getKeyStroke(KeyEvent.VK_P, mask), startStopTestRunButton);
		buttons.add(startStopTestRunButton);
		restart = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.restart"),
				ModuleLegacy.resources.getIcon("icon.new.restart"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							parent.setupTest();
						} catch (Exception e1) {
							cat.error("Failed resyncing ITR", e1);
						}
					} // end of actionPerformed
				} // end of ActionListener
		);
		ITKODialog.assignKeyStrokeToButton(parent, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mask), restart);
		buttons.add(restart);
		save = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.savestate"),
				ModuleLegacy.resources.getIcon("icon.new.save"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						parent.save(false);
					} // end of actionPerformed
				} // end of ActionListener
		);
		buttons.add(save);
		load = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.load"),
				ModuleLegacy.resources.getIcon("icon.new.reload"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						parent.openState();
					} // end of actionPerformed
				} // end of ActionListener
		);
		buttons.add(load);
		delete = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.delete"),
				ModuleLegacy.resources.getIcon("icon.trash"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Finds the enclosing ModelEditor by walking up from the parent, then asks
						// it to close this walk-through.
						ModelEditor modEditor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class,
								parent);
						modEditor.closeITR(parent);
						// also closes the watch window dialog of the itr
						if (parent.getWwd() != null) {
							parent.getWwd().disposeDialog();
						}
					}
				});
		buttons.add(delete);
		watch = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.propertiesToWatch"),
				ModuleCore.resources.getIcon("autogen.editor.NodeListPanel.str.1"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openWatchWindow();
					}
				});
		buttons.add(watch);
		return buttons;
	}

	/**
	 * One watch dialog is shared through WatchWindowDialog's static holder. It is reused if
	 * present, otherwise created on the main frame, then pointed at this walk-through's property
	 * model and parent before being stored back and shown.
	 */
	public void openWatchWindow() {
		WatchWindowDialog vpwdlgCURRENT_VPWDLG = WatchWindowDialog.getCURRENT_VPWDLG();
		if (null == vpwdlgCURRENT_VPWDLG) {
			vpwdlgCURRENT_VPWDLG = new WatchWindowDialog(LisaFrame.getMe());

		}
		vpwdlgCURRENT_VPWDLG.setPm(parent.getPModel());
		vpwdlgCURRENT_VPWDLG.setParent(parent);
		WatchWindowDialog.setCURRENT_VPWDLG(vpwdlgCURRENT_VPWDLG);
		WatchWindowDialog.showPropertyDlg();
	}

	/**
	 * Builds a fresh model from the test case's nodes in order, with a blank entry last.
	 * getNextIndex and the combo listener both rely on that blank being the final index. For
	 * example, nodes A, B and C give the items [A, B, C, ""].
	 */
	public void refreshChangeNodeCombo() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		List nodes = parent.getWalkThruInfo().getTc().getNodes();
		TestNodeInfo node;
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			node = (TestNodeInfo) iter.next();
			model.addElement(node);
		}
		model.addElement(""); // 'no next node'
		changeNode.setModel(model);
	}

	/**
	 * Produces a model of plain node-name strings with no blank entry, unlike the TestNodeInfo
	 * model the combo itself uses.
	 */
	public DefaultComboBoxModel getChangeNodeModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		String[] names = parent.getWalkThruInfo().getTc().getNodeNames();
		String name;
		for (int i = 0; i < names.length; i++) {
			name = names[i];
			model.addElement(name);
		}
		return model;
	}

	/**
	 * Remembers the current selection so that it can be restored after the list data is replaced.
	 */
	public void updateList() {
		int index = nodeList.getSelectedIndex();
		nodeList.setVisibleRowCount(nodeList.getModel().getSize());
		Vector historyNodes = parent.getWalkThruInfo().getNodeExecHistory();
		if (historyNodes != null && historyNodes.size() > 0) {
			// Example: a history of [A, B, C] with a next node shows A and B in the list, and C
			// becomes the combo's selection.
			Vector hnClone = (Vector) historyNodes.clone(); // copy, so removing the next node leaves the history
															// untouched
			WalkThruNodeExecInfo nextNode = (WalkThruNodeExecInfo) hnClone.lastElement();
			if (parent.checkNextNode(parent.getWalkThruInfo().getTs()) == null) {
				// the last entry is shown as next node in the combo, not in the history list
				hnClone.removeElement(nextNode);
			}
			nodeList.removeAll();
			nodeList.setListData(hnClone);
			nodeList.setVisibleRowCount(nodeList.getModel().getSize());
			// The restored index is also pushed to the parent directly, so the parent's selected
			// node stays in step with the list.
			if (index > -1) {
				nodeList.setSelectedIndex(index);
				parent.setSelectedNode(index);
			}
			boolean isFailNode = nextNode.node.isNodeFailType();
			if (parent.checkNextNode(parent.getWalkThruInfo().getTs()) == null) {
				String nextNodeName = nextNode.toString();
				int nextIndex = getNextIndex(nextNodeName);
				// The lookup lands on the blank slot when no node carries that name. The
				// regenerated name is tried, and if it matches a combo entry, both the test case
				// node and the test state's next node are renamed to it.
				if (nextIndex == (changeNode.getItemCount() - 1)) { // next node not found in the list. May be a node
																	// that name was changed.
					String s = nextNode.node.generateName(); // generate the node name again
					if (nextNode.node != null && !s.equals(nextNodeName)) { // be sure is different than the old name
						nextIndex = getNextIndex(s);
						if (nextIndex != (changeNode.getItemCount() - 1)) { // it's there
							parent.getWalkThruInfo().getTs().getTestCase().getNode(nextNodeName).setName(s);
							parent.getWalkThruInfo().getTs().setNextNode(s);
						}
					}
				}
				// Selecting here also fires the combo's item listener, which may call
				// parent.changeNextNode for that entry.
				changeNode.setSelectedIndex(nextIndex);
				setChangeNodeComboTooltip(isFailNode);
				setChangeNodeComboForeground(isFailNode);
				setIconChangeNode(isFailNode);
			} else { // no next node
				// With no next node the blank entry is selected, so the item listener ignores the
				// change.
				changeNode.setSelectedIndex(changeNode.getItemCount() - 1);
				changeNode.setToolTipText(ModuleLegacy.resources.get("itr.noNextNode"));
				setIconChangeNode(isFailNode);
			}
		}
	}

	/**
	 * Linear search by name that stops at the final blank entry. For items [A, B, C, ""], "B"
	 * gives 1 and an unknown name gives 3. It returns 0 only when the model is empty.
	 */
	private int getNextIndex(String name) {
		for (int i = 0; i < changeNode.getModel().getSize(); i++) {
			if (i == (changeNode.getItemCount() - 1)) { // ''
				return i;
			}
			TestNodeInfo node = (TestNodeInfo) changeNode.getItemAt(i);
			if (node.getName().equals(name)) {
				return i;
			}
		}
		return 0;
	}

	private void setIconChangeNode(boolean failNode) {
		if (failNode) {
			lblNextNode.setIcon(redBall);
		} else {
			lblNextNode.setIcon(greenBall);
		}
	}

	public void selectLast() {
		moveList();
		SwingMisc.repaintContainer(this);
	}

	/** Selects the last entry of the list. */
	public void moveList() {
		if (cat.isDebugEnabled()) {
			cat.debug("Attempting to move the list...");
		}
		// An empty list returns without selecting anything. Otherwise, for example, size 5 selects
		// index 4, which fires the selection listener and moves the parent's selected node.
		int size = nodeList.getModel().getSize();
		if (cat.isDebugEnabled()) {
			cat.debug("StepList size = " + size);
		}
		if (size == 0) {
			return;
		} else {
			size--; // index of the last entry
			nodeList.setSelectedIndex(size);
		}
	} // end of moveList

	/**
	 * Colours each node by its state: nodes told to fail are red; otherwise the first history
	 * entry with the same name decides. Not yet executed is dark blue, any of the listed event ids
	 * is red, done is green, and a node not in history is black.
	 */
	class ChangeNodeComboCellRenderer extends DefaultListCellRenderer {
		private WalkThruPanel parent;

		public ChangeNodeComboCellRenderer(WalkThruPanel parent) {
			this.parent = parent;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The blank "no next node" entry is drawn with empty text and no colouring.
			if (value != null && value instanceof String && value.equals("")) {
				setText("");
				return this;
			}
			TestNodeInfo ni = (TestNodeInfo) value;
			if (ni == null) {
				setForeground(ClientUtils.RED);
			} else {
				if (!ni.isNodeFailedType()) {
					Vector nodeHistory = parent.getWalkThruInfo().getNodeExecHistory();
					WalkThruNodeExecInfo ei = null;
					for (Iterator iter = nodeHistory.iterator(); iter.hasNext();) {
						WalkThruNodeExecInfo info = (WalkThruNodeExecInfo) iter.next();
						if (ni.getName().equals(info.node.getName())) {
							ei = info;
							break;
						}
					}
					if (ei != null) {
						Enumeration e = ei.events.elements();
						boolean hasErrors = false;
						// Stops at the first matching event, so a single such event marks the node
						// as having errors.
						while (e.hasMoreElements()) {
							TestEvent te = (TestEvent) e.nextElement();
							int eid = te.getEventId();
							// error-type event ids
							if (eid == 13 || eid == 50 || eid == 20 || eid == 25) {
								hasErrors = true;
								break;
							}
						}
						// The executed flag is checked before errors, so a pending node shows as
						// ready even if it already carries error events.
						if (!ei.executedYet) {
							setForeground(ClientUtils.DARK_BLUE);
							setToolTipText(ModuleLegacy.resources.get("editor.walkthru.ready2exec"));
						} else if (hasErrors) {
							setForeground(ClientUtils.RED);
							setToolTipText(ModuleLegacy.resources.get("itr.hasErrors"));
						} else {
							setForeground(ClientUtils.GREEN);
							setToolTipText(ModuleLegacy.resources.get("editor.walkthru.finishedexec"));
						}
					} else {
						setForeground(ClientUtils.BLACK);
						setToolTipText(ModuleLegacy.resources.get("itr.notExecutedYet"));
					}
				} else {
					setForeground(ClientUtils.RED);
					setToolTipText(ModuleLegacy.resources.get("editor.walkthru.toldtofail"));
				}
				if (isSelected) {
					setOpaque(true);
				} else {
					setOpaque(false);
				}
				String text = ni.toString();
				setText(text);
				// The width budget is the list width, with 300 as the minimum. For example, a list
				// width of 250 gives 300, and 450 gives 450.
				int max = list.getWidth() < 300 ? 300 : list.getWidth();
				int width = getPreferredSize().width;
				// Middle truncation: a 40-character name starts with keep 18, showing 18 + "..." +
				// 18 characters. Each pass drops one character per side until the preferred width
				// fits.
				int keep = (text.length() / 2) - 2;
				while (width > max) {
					setText("" + text.substring(0, keep) + "..." + text.substring(text.length() - keep) + "");
					width = getPreferredSize().width;
					keep--;
				}
				// When the text was shortened, the full name goes into the tooltip, ahead of any
				// status tip, in two HTML lines.
				if (!text.equals(getText())) {
					String tip = getToolTipText();
					if (tip == null) {
						setToolTipText(text);
					} else {
						setToolTipText("<html>" + text + "<br>" + tip + "");
					}
				}
			}
			return this;
		}
	} // JComboBox cell renderer
} // end of NodeListPanel
