/*
 * Builds the database explorer window: a schema tree on the left and tabbed SQL editors on the
 * right, for either the local sink or a single agent connection. The constructor sets the title,
 * the toolbar view button and the tab prefix. setup builds the layout once and picks the title.
 * Toolbar buttons, present only in local or broker mode, reload the schema or open a new tab
 * filled with the DDL for the current dialect.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.SchemaPersister;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.sexydock.tabs.ITabFactory;
import org.sexydock.tabs.Tab;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

public class SQLConsole extends AbstractConsole {
	private static final Icon RELOAD_ICON;
	private static final Icon DB_ICON;
	private SchemaView m_schemaView;
	private ConnectionInfo m_ci;

	public SQLConsole(final AgentConsole mainConsole, final IAgentInfo info, final ConnectionInfo ci,
			final Dimension dimension, final Point location) {
		super(mainConsole, info, dimension, location);
		this.setTitle("SQL Explorer");
		this.m_ci = ci;
		this.m_view.setIcon(SQLConsole.DB_ICON);
		this.m_view.setToolTipText("Show SQL Explorer Window");
		this.m_view.setText("Database");
		this.m_tabPrefix = "Script";
		this.m_tabs = new JTabbedPane();
	}

	public void setup() {
		// Returns early once m_setup is true, so a repeated call does not add a second split pane.
		if (this.m_setup) {
			return;
		}
		super.setup();
		// With no agent info, or for a broker, the title comes from the local sink, with "?" for
		// each part when no sink exists. The password slot is always a fixed mask and is never
		// read.
		if (this.m_info == null || this.m_info.isBroker()) {
			final Sink sink = PersistManager.getLocalSink();
			this.setTitle("Pathfinder DB [" + ((sink != null) ? sink.getUrl() : "?") + "]["
					+ ((sink != null) ? sink.getUsername() : "?") + "][" + "****" + "]");
		} else if (this.m_info.isAgent() && this.m_ci != null) {
			this.setTitle("[" + this.m_ci.getUrl() + "][" + this.m_ci.getUsername() + "][" + "****" + "]");
		}
		final JSplitPane schemaSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				this.m_schemaView = new SchemaView(this, this.m_info, this.m_ci), this.m_tabs);
		// The schema tree starts 200 pixels wide.
		schemaSplit.setDividerLocation(200);
		this.add(schemaSplit, "Center");
		if (AgentConsole.isApplet()) {
			schemaSplit.setBackground(Color.white);
			schemaSplit.setUI(new CustomSplitPaneUI(Color.white));
		}
	}

	/**
	 * Each call returns a new SQLView bound to the same console, agent and connection.
	 */
	protected Component getView() {
		return new SQLView(this.m_mainConsole, this.m_info, this.m_ci);
	}

	public JToolBar getToolbar() {
		final JToolBar acBar = new JToolBar();
		acBar.setFloatable(false);
		acBar.setOpaque(false);
		// The schema and DDL buttons are added only in local or broker mode; for an agent the
		// toolbar is empty.
		if (this.m_info == null || this.m_info.isBroker()) {
			final JButton reload = new JButton(SQLConsole.RELOAD_ICON);
			reload.setToolTipText("Refresh the schema tree");
			reload.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					SQLConsole.this.m_schemaView.reloadTables();
				}
			});
			final JButton recreate = new JButton(SQLConsole.DB_ICON);
			recreate.setToolTipText("Show DDL for PF database");
			recreate.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					final SQLView ddlView = SQLConsole.this.addTab();
					ddlView.getInput()
							.setText(SchemaPersister.getDDL(PersistManager.getDialect()));
				}
			});
			acBar.add(reload);
			acBar.add(recreate);
		}
		return acBar;
	}

	public SQLView addTab() {
		// This needs m_tabs to carry a tab factory under this client property and to use the
		// Jhrome tab UI; the cast fails if it uses another UI, and a missing factory leaves a null
		// to dereference.
		final ITabFactory factory = (ITabFactory) this.m_tabs.getClientProperty("sexydock.tabbedPane.tabFactory");
		final Tab tab = factory.createTabWithContent();
		final JhromeTabbedPaneUI tabUI = (JhromeTabbedPaneUI) this.m_tabs.getUI();
		tabUI.addTab(tab);
		// Tab content must be an SQLView for this cast to hold.
		final SQLView sv = (SQLView) tab.getContent();
		this.m_tabs.setSelectedComponent(sv);
		// The selection is cleared and the caret moved to the start, then the view and finally its
		// input ask for focus, so typing goes straight to the editor.
		sv.getInput().select(0, 0);
		sv.getInput().setCaretPosition(0);
		sv.requestFocusInWindow();
		sv.getInput().requestFocusInWindow();
		return sv;
	}

	public void setScript(final String script) {
		// The script replaces the text of whichever tab is selected, so a tab must already be
		// selected.
		final JhromeTabbedPaneUI tabUI = (JhromeTabbedPaneUI) this.m_tabs.getUI();
		final Tab tab = tabUI.getSelectedTab();
		final SQLView sv = (SQLView) tab.getContent();
		sv.getInput().setText(script);
		sv.getInput().select(0, 0);
		sv.getInput().setCaretPosition(0);
		sv.requestFocusInWindow();
		sv.getInput().requestFocusInWindow();
	}

	static {
		// Both icons are loaded once when the class is initialised and shared by every console
		// instance.
		RELOAD_ICON = AgentConsole.getIcon("refresh.png");
		DB_ICON = AgentConsole.getIcon("ndb24.png");
	}
}
