/*
 * Builds the Transactions tab of the service image editor: a groups combo box, a toolbar, a find
 * field, and a split view with a conversations tray above a transaction list, beside a transaction
 * editor. The combo box drives a card deck. Every entry except the last is a conversation and
 * shows the conversation editor, while the last entry shows the stateless list. Child panels find
 * this panel through the static ancestor lookups and call back into it to add or delete
 * conversations, report selection and display changes, and trigger refreshes. The owning editor
 * asks it about unsaved changes, then saves, clears and destroys it.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Transactions tab.
 */
public final class TransactionsPanel
	extends JPanel
	implements DocumentListener, ActionListener {

    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    @NonNls
	private static final String CONVERSATION_EDITOR = "ConversationEditor";
    @NonNls
	private static final String STATELESS_LIST = "StatelessList";
	private static final String SHOW_IDS_PREF_KEY = "lisa.vse.stateful.sieditor.showIds";

	/**
	 * Walks up the Swing parent chain from c and returns null if c is not inside a
	 * TransactionsPanel, so the two helpers below require c to be placed in one.
	 */
	static TransactionsPanel getPanel(Component c) {
		return (TransactionsPanel)SwingUtilities.getAncestorOfClass(TransactionsPanel.class, c);
	}

	static ToolBar getToolBar(Component c) {
		return getPanel(c).toolBar;
	}

	static TransactionEditor getTransactionEditor(Component c) {
		return getPanel(c).transactionEditor;
	}

	private ServiceImage serviceImage;
	private boolean showIds;

	private JComboBox<Object> groups;
	private ToolBar toolBar;
	private JTextField find;
	private JButton doFind;
	private TrayPanel tray;
	private JPanel deck;
	private CardLayout dealer;
	private ConversationsPanel conversationsPanel;
	private ConversationEditor conversationEditor;
	private StatelessListPanel statelessList;
	private TransactionListPanel nodeContents;
	private TransactionEditor transactionEditor;

	TransactionsPanel(ServiceImageEditor parent, ServiceImage si) {
		serviceImage = si;
		// Reads the persisted show-ids preference, which is false when unset.
		showIds = LisaPrefs.getBool(SHOW_IDS_PREF_KEY, false);
		setup(parent);
	}

	private void setup(ServiceImageEditor parent) {
		groups = new JComboBox<>();
		toolBar = new ToolBar(this, serviceImage);
		find = new JTextField(8);
		doFind = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.trafficeditor.find.tip"),
				ModuleLegacy.resources.getIcon("vse.trafficeditor.find.icon"), this);
		dealer = new CardLayout();
		deck = new JPanel(dealer);
		tray = new TrayPanel(createDropoutTitle(), deck, false);

		// The transaction editor must be created first because the list panel takes it, and the
		// list panel is then passed to both the conversation editor and the stateless list.
		transactionEditor = new TransactionEditor(this, parent, serviceImage);
		nodeContents = new TransactionListPanel(this, transactionEditor, serviceImage);
		conversationsPanel = new ConversationsPanel(this, serviceImage, groups);
		conversationEditor = new ConversationEditor(this, nodeContents, serviceImage);
		statelessList = new StatelessListPanel(this, nodeContents, serviceImage);

		// The stateless entry is the first item added. newConversationCreated inserts each
		// conversation before it, and the index logic in this class treats the last item as the
		// stateless list.
		groups.addItem(ModuleLegacy.resources.get("vse.trafficeditor.stateless"));
		find.setToolTipText(ModuleLegacy.resources.get("vse.trafficeditor.find.tip"));
		tray.setTrayUserDockable(false);
		tray.setRetractionGate(conversationsPanel);
		tray.setTrayContent(conversationsPanel);
		deck.add(CONVERSATION_EDITOR, conversationEditor);
		deck.add(STATELESS_LIST, statelessList);
		// The tray sits above the node contents on the left and the transaction editor is on the
		// right; DividerSetter later sets both dividers to 0.6.
		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, tray, nodeContents);
		JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, sp, transactionEditor);
		sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		sp.setOneTouchExpandable(true);
		center.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		center.setOneTouchExpandable(true);

		setLayout(new ExpressionLayout("TransactionsPanel"));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		add("title", ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.trafficeditor.transactions")));
		add("groups", groups);
		add("toolBar", toolBar);
		add("findLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.find")));
		add("find", find);
		add("doFind", doFind);
		add("center", center);

		// The groups listener fires on each selection, including the deferred initial one.
		groups.addActionListener(this);
		find.getDocument().addDocumentListener(this);
		find.addActionListener(this);

		sp.addComponentListener(new DividerSetter(0.6));
		center.addComponentListener(new DividerSetter(0.6));

		selectFirstGroupItem();
	}

	private JPanel createDropoutTitle() {
		LisaGradientPanel title = new LisaGradientPanel(new GridLayout(1, 1));
		title.add(new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversations")));
		title.setColor1(ClientUtils.generalThemeStart.brighter());
		title.setColor2(ClientUtils.generalThemeEnd.brighter());
		title.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 8));
		return title;
	}

	/**
	 * Deferred to the event queue, so the first selection and the selectedGroupChanged call it
	 * triggers run only after construction has returned.
	 */
	private void selectFirstGroupItem() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				groups.setSelectedIndex(0);
			}
		});
	}

	ConversationEditor getConversationEditor() {
		return conversationEditor;
	}

	StatelessListPanel getStatelessList() {
		return statelessList;
	}

	boolean isConversationsTrayOpen() {
		return tray.isTrayOpen();
	}

	void toggleConversationsTray() {
		if (tray.isTrayOpen()) {
			tray.closeTray();
		} else {
			tray.openTray(conversationsPanel, TrayOrientation.LEFT);
		}
	}

	public boolean isShowIds() {
		return showIds;
	}

	/**
	 * Flips the flag and refreshes the starter text. It re-lays out the graph only when the
	 * conversation card is showing and has a graph, then persists the new value.
	 */
	void toggleShowIds() {
		showIds = !showIds;
		conversationsPanel.refreshStarterText();
		if (conversationEditor.isVisible()) {
			if (conversationEditor.getGraph()!=null){
				conversationEditor.getGraph().layoutNodes();
			}
		}
		LisaPrefs.setPersistentPref(SHOW_IDS_PREF_KEY, showIds ? Boolean.TRUE : Boolean.FALSE);
		revalidate();
		repaint();
	}

	/**
	 * The conversation list returns the new proxy, and selecting it switches the deck to the new
	 * conversation.
	 */
	void addNewConversation(Conversation conv) {
		ConversationProxy newp = conversationsPanel.getConversationList().addNewConversation(conv);
		groups.setSelectedItem(newp);
	}

	/**
	 * Inserts the conversation before the stateless entry. If the stateless entry was selected, it
	 * is selected again at its shifted index: with [A, Stateless] and index 1 selected, inserting
	 * B gives [A, B, Stateless] and index 2 is selected.
	 */
	void newConversationCreated(ConversationProxy conv) {
		int last = groups.getItemCount() - 1;
		int si = groups.getSelectedIndex();
		groups.insertItemAt(conv, last);
		if (si == last) {
			groups.setSelectedIndex(si + 1);
		}
	}

	/**
	 * Searches every item except the last, so the stateless entry is never removed, and removes at
	 * most the first matching item.
	 */
	void conversationDeleted(ConversationProxy conv) {
		int si = groups.getSelectedIndex();
		int n = groups.getItemCount() - 1;
		for (int i = 0; i < n; i ++) {
			if (conv.equals(groups.getItemAt(i))) {
				groups.removeItemAt(i);
				break;
			}
		}
		// The old index, kept within the item count, is selected again even if an earlier item
		// was removed, so the selection may land on the next item.
		groups.setSelectedIndex(Math.min(si, groups.getItemCount() - 1));
	}

	void navigationToleranceChanged(NavigationTolerance tolerance) {
		conversationEditor.updateNavigationHighlights(tolerance);
	}

	String getSelectedGroupText() {
		Object o = groups.getSelectedItem();
		return o == null ? null : o.toString();
	}

	/**
	 * Adding a component back to the deck takes it out of any other Swing parent, and then its
	 * card is shown. Components other than the two cards are ignored.
	 */
	void restoreAfterZoom(Component c) {
		if (conversationEditor.equals(c)) {
			deck.add(CONVERSATION_EDITOR, conversationEditor);
			dealer.show(deck, CONVERSATION_EDITOR);
		} else if (statelessList.equals(c)) {
			deck.add(STATELESS_LIST, statelessList);
			dealer.show(deck, STATELESS_LIST);
		}
	}

	void refresh() {
		int gi = groups.getSelectedIndex();
		// Whether the stateless entry is selected is read before the children refresh. If it is,
		// its first transaction is selected after the refreshes, once the event queue reaches it.
		boolean reshowStatelessList = (gi >= 0 && gi == groups.getItemCount() - 1);
		conversationsPanel.refresh();
		conversationEditor.refresh();
		statelessList.refresh();
		nodeContents.refresh();
		transactionEditor.refresh();
		if (reshowStatelessList) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					statelessList.selectFirstStatelessTransaction();
				}
			});
		}
	}

	void refreshMeta() {
		nodeContents.refresh();
	}

	/**
	 * A new conversation id below 1 means the stateless list. Otherwise the combo box is searched
	 * for the proxy whose conversation has that id, and if none matches an error is shown and
	 * nothing changes.
	 */
	void showMatchAnalysis(MatchAnalysis ma) {
		long id = ma.getNewConversationId();
		int gi = -1;
		if (id < 1) {
			// show stateless
			gi = groups.getItemCount() - 1;
		} else {
			// lookup the conversation
			for(int i = 0; i < groups.getItemCount(); i ++) {
				Object o = groups.getItemAt(i);
				ConversationProxy cp = o instanceof ConversationProxy ? (ConversationProxy)o : null;
				if (cp !=null && cp.getConversation().getId() == id) {
					gi = i;
					break;
				}
			}
			if (gi < 0) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
						ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.missing.conv"));
				return;
			}
		}
		// Setting the index fires an action event, and so runs selectedGroupChanged, which clears
		// selections. Skipping it when the index is already selected keeps the current view.
		if (groups.getSelectedIndex() != gi) {
			groups.setSelectedIndex(gi);
		}
		if (id < 1) {
			// For the stateless list, a no-match result only shows a message; otherwise the
			// relevant panel displays the analysis.
			if (ma.isNoMatch()) {
				LisaGuiPanel.infoMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
						ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.miss"));
			} else {
				statelessList.showMatchAnalysis(ma);
			}
		} else {
			conversationEditor.showMatchAnalysis(ma);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {}

	/**
	 * The find button is enabled only while the field has text, and both insert and remove events
	 * recheck it.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		doFind.setEnabled(!StrUtil.isEmpty(find.getText()));
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		doFind.setEnabled(!StrUtil.isEmpty(find.getText()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Pressing Enter in the find field and clicking the find button both run the search; a
		// group change switches the card.
		Object o = e.getSource();
		if (o == groups) {
			selectedGroupChanged();
		} else if (o == find || o == doFind) {
			doTextSearch();
		}
	}

	private void selectedGroupChanged() {
		int i = groups.getSelectedIndex();
		// Selections in both cards are cleared first. Index -1, meaning nothing is selected,
		// changes nothing else. Items before the last are cast to ConversationProxy, and the
		// toolbar is told whether a graph exists before the new conversation is set.
		conversationEditor.clearSelection();
		statelessList.clearSelection();
		if (i >= 0) {
			if (i < groups.getItemCount() - 1) {
				// conversation?
				ConversationProxy cp = (ConversationProxy)groups.getItemAt(i);
				dealer.show(deck, CONVERSATION_EDITOR);
				toolBar.conversationNowShowing(conversationEditor.getGraph() != null);
				conversationEditor.setConversation(cp.getConversation());
			} else {
				// stateless list
				dealer.show(deck, STATELESS_LIST);
				toolBar.statelessNowShowing();
				statelessList.selectFirstStatelessTransaction();
			}
		}
	}

	private void doTextSearch() {
		// The search text is trimmed and lowercased, and blank text shows an error. Only the
		// visible card is searched, under a wait cursor, and a miss shows a not-found message.
		String search = find.getText().trim().toLowerCase();
		if (StrUtil.isEmpty(search)) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
					ModuleLegacy.resources.get("vse.trafficeditor.no.find.text"));
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean found;
		if (conversationEditor.isVisible()) {
			found = conversationEditor.selectTransactionContaining(search);
		} else {
			found = statelessList.selectTransactionContaining(search);
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (!found) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
					ModuleLegacy.resources.get("vse.trafficeditor.not.found"));
		}
	}

	void selectedNodeChanged(TransactionProxy selected, int count, int max) {
		toolBar.selectedNodeChanged(selected, count, max);
	}

	void fireTransactionDisplayDataChanged(TransactionProxy tp) {
		// The list panel is always told. The visible card is told only when the transaction is a
		// TransactionNode.
		nodeContents.fireTransactionDisplayDataChanged(tp);
		if (tp.getTransaction() instanceof TransactionNode) {
			if (conversationEditor.isVisible()) {
				conversationEditor.fireTransactionDisplayDataChanged(tp);
			} else {
				statelessList.fireTransactionDisplayDataChanged(tp);
			}
		}
	}

	boolean hasChanged() {
		// Stops at the first panel that reports changes.
		return conversationsPanel.hasChanged()
			|| transactionEditor.hasChanged()
			|| conversationEditor.hasChanged()
			|| statelessList.hasChanged()
			|| nodeContents.hasChanged()
		;
	}

	String isEditorValid() {
		return conversationsPanel.isEditorValid();
	}

	void stopEditing() {
		transactionEditor.stopEditing();
	}

	void saveChanges() {
		// Only the conversations panel and the transaction editor are saved, each only if it
		// reports changes.
		if (conversationsPanel.hasChanged()) {
			conversationsPanel.save();
		}
		if (transactionEditor.hasChanged()) {
			transactionEditor.save();
		}
	}

	void clearChanges() {
		// Resets the changed state of the conversation editor, stateless list, node contents and
		// transaction editor.
		conversationEditor.clearChangedState();
		statelessList.setHasChanged(false);
		nodeContents.setHasChanged(false);
		transactionEditor.clearChangedState();
	}

	void destroy() {
		// Destroys the four editor and list panels, then removes every component from this panel.
		conversationEditor.destroy();
		statelessList.destroy();
		nodeContents.destroy();
		transactionEditor.destroy();
		removeAll();
	}
}
