/*
 * Hosts a tabbed console whose first tab is a live TransactionView that cannot be closed. Static
 * factory methods add further tabs to it: a transaction view, a call-tree viewer or an invocation
 * view, each selected as soon as it is added. Each factory reaches the instance through the main
 * console's getTransactionsConsole, calls display, then adds to m_tabs, so the constructor must
 * already have created m_tabs. One static options map is seeded with defaults, then overridden by
 * any map stored in Memory under "view". Callers read and change it through getSharedOptions.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.Memory;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

/**
 * Composite view of any number of TransactionViews.
 */
public class TransactionConsole extends AbstractConsole {
	private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("Transactions_24.png");
	/**
	 * Keys are four fixed negative option codes plus every category code from
	 * TransactionResources; the map is static and mutable, so every caller of getSharedOptions
	 * sees the same entries.
	 */
	private static final Map<Integer, Integer> s_sharedOptions = new HashMap<Integer, Integer>();
	private static final Memory s_memory = Memory.getInstance( TransactionConsole.class.getName() );
	static {
		s_sharedOptions.put(-10, 1);
		s_sharedOptions.put(-11, 1);
		s_sharedOptions.put(-13, 0);
		s_sharedOptions.put(-12, 0);
		for (int category : TransactionResources.getCategories()) {
	        s_sharedOptions.put(category, 2);
        }
		@SuppressWarnings("unchecked")
		Map<Integer, Integer> sharedOptions = (Map<Integer, Integer>) s_memory.get("view");
		// A null result means nothing was stored under "view", and only the defaults apply.
		if (sharedOptions != null) s_sharedOptions.putAll(sharedOptions);
	}
	public static Map<Integer, Integer> getSharedOptions() {
		return s_sharedOptions;
	}
	public static Memory getMemory() {
		return s_memory;
	}
	/**
	 * Builds a non-live view and titles it from the key: a TransactionFrame gives its root's
	 * display text (or the root's toString when that is null), a Ticket gives its title, a String
	 * gives itself, and any other key gives an empty title.
	 */
	public static TransactionView newTransactionView(Object key, AgentConsole mainConsole) {
		TransactionView tv = new TransactionView(mainConsole, false);
		tv.setup();
		String title = "";
		if (key instanceof TransactionFrame) {
			TransactionFrame frame = (TransactionFrame) key;
			title = frame.getRoot().getDisplay();
			if (title == null) title = frame.getRoot().toString();
		} else if (key instanceof Ticket) {
			Ticket ticket = (Ticket) key;
			title = ticket.getTitle();
		} else if (key instanceof String) {
			title = key.toString();
		}
		// The prefix counts toward the limit: a 30-character title becomes 33 characters with "->
		// ", so it is cut to its first 24 characters plus "...".
		title = "-> "+title;
		if (title.length() > 24) title = title.substring(0, 24)+"...";
		// The tab goes into the main console's single transactions console rather than a new
		// window, and is selected so it comes to the front.
		TransactionConsole tc = mainConsole.getTransactionsConsole();
		tc.display();
		tc.m_tabs.add(title,tv);
		tc.m_tabs.setSelectedComponent(tv);
		return tv;
	}
	public static CallTreeViewer newCallTreeView(TransactionFrame frame, AgentConsole mainConsole, IAgentInfo info) {
		TransactionConsole tc = mainConsole.getTransactionsConsole();
		CallTreeViewer ctv = new CallTreeViewer( mainConsole, info );
		String title = "[*] "+frame.getDisplay();
		if (title.length() > 24) title = title.substring(0, 24)+"...";
		// A final copy is needed because title was reassigned, and the anonymous listener below
		// can only capture an effectively final variable.
		final String ftitle = title;
		ctv.addSnapshotListener( new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				// The event source must be a SamplingFrame; each snapshot opens one more read-only
				// tab with that frame's debug text, titled "[t]" plus the already-trimmed title.
				SamplingFrame sf = (SamplingFrame) e.getSource();
		    	RSyntaxTextArea callStacksPane = new RSyntaxTextArea();
				callStacksPane.setEditable(false);
				callStacksPane.setText(sf.toDebugString());
		    	Dialogs.installDialogs(callStacksPane);
		    	RTextScrollPane csp = new RTextScrollPane(callStacksPane);
		    	csp.setBorder(null);
		    	tc.m_tabs.addTab("[t]"+ftitle, csp);
		    	tc.m_tabs.setSelectedComponent(csp);
			}
		});
		tc.display();
		tc.m_tabs.add(title,ctv);
		tc.m_tabs.setSelectedComponent(ctv);
		return ctv;		
	}
	/**
	 * The title uses the frame's display text, falling back to toString, with a ">> " prefix and
	 * the same 24-character cut.
	 */
	public static InvocationView newInvocationView(AgentConsole mainConsole, TransactionFrame frame) {
		InvocationView iv = new InvocationView(mainConsole, frame);
		String title = frame.getDisplay();
		if (title == null) title = frame.toString();
		title = ">> "+title;
		if (title.length() > 24) title = title.substring(0, 24)+"...";
		TransactionConsole tc = mainConsole.getTransactionsConsole();
		tc.display();
		tc.m_tabs.add(title,iv);
		tc.m_tabs.setSelectedComponent(iv);
		return iv;
	}
	
	// instance
	private final TransactionView m_liveView;

	/**
	 * Creates the tab pane and its own live view, but adds nothing to the layout; setup places
	 * them.
	 */
	public TransactionConsole(AgentConsole mainConsole, Dimension dimension, Point location, boolean live) {
		super(mainConsole, null, dimension, location);
		m_view.setIcon(TRANSACTIONS_ICON);
		m_view.setToolTipText("Show Live Transactions");
		m_view.setText("Live Paths");
		m_tabs = new JTabbedPane();
		m_liveView = new TransactionView(mainConsole, true);
		m_liveView.setup();
	}

	public TransactionConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
		this(mainConsole, dimension, location, false);
	}
	@Override
	public void setup() {
		super.setup(false);
		setLayout(new BorderLayout());
		setBackground(Color.white);
		m_tabs.putClientProperty("sexydock.tabbedPane.newTabButtonVisible", false);
		m_tabs.addTab("Live Paths ", m_liveView);
		// The cast requires the tab pane's UI to be a JhromeTabbedPaneUI. Tab 0 is the live view
		// added just above, so only that tab loses its close button.
		JhromeTabbedPaneUI tabUI = (JhromeTabbedPaneUI) m_tabs.getUI();
		tabUI.getTabAt(0).putClientProperty("sexydock.closeButtonVisible", false);
		add(m_tabs, BorderLayout.CENTER);
	}

	@Override
	protected Component getView() {
		return new TransactionView(m_mainConsole, false);
	}
}
