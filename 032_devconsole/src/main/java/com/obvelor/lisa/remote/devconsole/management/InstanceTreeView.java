package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSStub;
import com.obvelor.lisa.remote.utils.ClassNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * View used to display live instances of objects that live inside the remote LISA Agent process.
 */
public class InstanceTreeView extends JSplitPane {

	private static final Icon CLASS_ICON = AgentConsole.getIcon("class.png");
	private final static Icon SEARCH_ICON = AgentConsole.getIcon("search.png");

	/**
	 * Reference to parent console instance.
	 */
	private AgentConsole m_mainConsole;
	/**
	 * Shared agent client instance.
	 */
	private AgentClient m_client = AgentClient.getInstance();
	/**
	 * Reference to the information about the current agent.
	 */
	private IAgentInfo m_info;

	/**
	 * List of live object stubs that are currently represented in the instances list.
	 */
	private List<JMSStub> m_stubs = new ArrayList<JMSStub>();

	/**
	 * The {@link JTextField} that will be used to write the remote query.
	 */
	private JTextField m_query = new JTextField();
	
	/**
	 * Contains and visualizes all live instances found for the selected class name.
	 */
	private JTable m_instancesTable = new JTable();
	
	/**
	 * The tabbed panel containing all details about the selected stub.
	 */
	private JTabbedPane m_detailsPanel = new JTabbedPane();
	
	/**A viewer for the complex object graph of the selected stub. */
	private ObjectGraphViewer m_detailsViewer = new ObjectGraphViewer();

	/**
	 * The reference tree.
	 */
	private JTree m_refTree = new JTree(new DefaultMutableTreeNode());
	
	/**
	 * The stack trace text pane.
	 */
	private JTextPane m_stackPane = new JTextPane();
	
	/**
	 * The main instance count label
	 */
	private JLabel m_instancesLabel = new JLabel(" ");
	
	/**
	 * The main object info label
	 */
	private JLabel m_objectLabel = new JLabel(" ");

	/**
	 * Construtor: creates and lays out all sub components.
	 * 
	 * @param mainConsole A reference to the main console instance.
	 * @param info the assigned agent info.
	 */
	public InstanceTreeView(AgentConsole mainConsole, IAgentInfo info) {
		m_mainConsole = mainConsole;
		m_info = info;

		m_instancesTable.setModel(new JMSStubTableModel());
		m_instancesTable.setDefaultRenderer(Object.class, new JMSStubTableRenderer());
		m_instancesTable.setRowHeight(22);
		m_instancesTable.setShowGrid(false);
		m_instancesTable.setFillsViewportHeight(true);
		m_instancesTable.setRowSorter(new JMSStubRowSorter(m_instancesTable.getModel()));
		m_instancesTable.getTableHeader().setDefaultRenderer(new JMSStubTableHeaderRenderer());
		m_instancesTable.getTableHeader().setBackground(Color.white);
		m_instancesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		m_instancesTable.setBorder(null);
		m_instancesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events fired while a selection is still being dragged are skipped,
				// so the details are reloaded only once per final selection.
				if (e.getValueIsAdjusting()) {
					return;
				}
				if (m_instancesTable.getSelectedRow() > -1) {
					// The row index comes from the view; the model returns the whole stub for any
					// column, so column 0 is enough.
					JMSStub stub = (JMSStub) m_instancesTable.getValueAt(m_instancesTable.getSelectedRow(), 0);
					// The stub value is inserted into the query without quoting, for example
					// "select o.* from A o where o.toString().equals(x)"; with a null value the
					// query selects every instance of the class.
					m_query.setText("select o.* from " + stub.getClassName() + (stub.getValue() != null ? " o where o.toString().equals(" + stub.getValue() + ")" : ""));
					m_detailsViewer.reload(stub);
				}
			}
		});
		JButton queryEx = new JButton(SEARCH_ICON);
		queryEx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the current query text into a new tab of the agent's script console.
				ScriptConsole sc = m_mainConsole.getManagementConsole(m_info).getScriptConsole();
				sc.display();
				ScriptView sv = sc.addTab();
				sv.getInput().setText(m_query.getText());
			}
		});
		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.add(m_query, BorderLayout.CENTER);
		queryPanel.add(queryEx, BorderLayout.EAST);
		
		m_refTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_refTree.setRootVisible(false);
		m_refTree.setBorder(null);
		m_refTree.setShowsRootHandles(true);
		m_refTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_refTree.setCellRenderer(new RefTreeCellRenderer());
		m_refTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
			}
		});
		
		JScrollPane sjsp = new JScrollPane(m_stackPane);
		JScrollPane rjsp = new JScrollPane(m_refTree);
		sjsp.setBorder(null);
		rjsp.setBorder(null);
		m_detailsPanel.addTab("Object Details", m_detailsViewer);
		
		JPanel instancesPane = new JPanel(new BorderLayout());
		instancesPane.add(queryPanel, BorderLayout.NORTH);
		instancesPane.add(new JScrollPane(m_instancesTable), BorderLayout.CENTER);
		instancesPane.add(m_instancesLabel, BorderLayout.SOUTH);
		
		JPanel detailsContainer = new JPanel(new BorderLayout());
		detailsContainer.add(m_detailsPanel, BorderLayout.CENTER);
		detailsContainer.add(m_objectLabel, BorderLayout.SOUTH);
		
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setTopComponent(instancesPane);
		setBottomComponent(detailsContainer);
		setDividerLocation(150);
		
		if (AgentConsole.isApplet()) {
			setBackground(Color.white);
			instancesPane.setBackground(Color.white);
			detailsContainer.setBackground(Color.white);
			queryPanel.setBackground(Color.white);
			m_instancesLabel.setBackground(Color.white);
			setUI(new CustomSplitPaneUI(Color.white));
		}
	}

	/**
	 * Reloads the components used by the viewer according to the requested remote classname.
	 * @param className the remote class name.
	 */
	public void reload(String className) {
		// The list is cleared before the fetch, so a failed call leaves the table empty rather
		// than holding the previous class's instances.
		m_stubs.clear();
		try {
			m_stubs.addAll(m_client.getDebuggingClient().getLiveInstances(m_info, className));
		} catch (JMSInvocationException e) {
			m_mainConsole.onConsoleException(e);
		}
		JMSStubTableModel m = (JMSStubTableModel) m_instancesTable.getModel();
		// The table model reads m_stubs directly, so it must be told about the change after every
		// mutation of the list.
		m.fireTableDataChanged();
		m_instancesTable.clearSelection();
		m_instancesTable.revalidate();
		m_instancesTable.repaint();
		
		String prefix = " ";
		// Exactly 100 results is taken to mean the result list was truncated, so the label reads,
		// for example, " > 100 instances found".
		if (m_stubs.size() == 100) {
			prefix = prefix + "> ";
		}
		m_instancesLabel.setText(prefix + m_stubs.size() + " instance" + (m_stubs.size() != 1 ? "s" : "") + " found");
		m_query.setText("select o.* from " + className + " o");
	}
	
	/**
	 * Clears the trees and tables.
	 */
	public void clear() {
		m_stubs.clear();
		JMSStubTableModel m = (JMSStubTableModel) m_instancesTable.getModel();
		m.fireTableDataChanged();
		m_instancesTable.clearSelection();
		m_instancesTable.revalidate();
		m_instancesTable.repaint();
		
		m_stackPane.setText(null);
		m_detailsViewer.clear();
		DefaultTreeModel rmodel = (DefaultTreeModel) m_refTree.getModel();
		// A fresh empty root replaces the old reference tree; reload() makes the tree show the
		// change.
		rmodel.setRoot(new DefaultMutableTreeNode());
		rmodel.reload();
		m_instancesLabel.setText("");
		m_objectLabel.setText(" ");
		m_query.setText("");
	}

	/**
	 * Acts as a model for a table of remote stub instances.
	 */
	private class JMSStubTableModel extends AbstractTableModel {
		/**
		 * The leading spaces indent the header text.
		 */
		private String[] m_columnNames = { " Class Name", " toString" };

		@Override
		public int getColumnCount() {
			return m_columnNames.length;
		}

		@Override
		public int getRowCount() {
			return m_stubs.size();
		}

		@Override
		public String getColumnName(int col) {
			return m_columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Out-of-range rows yield null, which the row renderer skips.
			if (m_stubs.isEmpty() || row < 0 || row >= m_stubs.size()) {
				return null;
			}
			// Every column returns the whole stub; the renderer and comparator decide which field
			// each column shows.
			return m_stubs.get(row);
		}
	}
	
	/**
	 * Renders the table header cells with a white background, no border and a bold font when running as an applet.
	 */
	private class JMSStubTableHeaderRenderer extends DefaultTableCellRenderer {

		/**
		 * The font is created when the renderer is built, so AgentConsole.getInstance() must
		 * already return an instance by then.
		 */
		private Font m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (AgentConsole.isApplet()) {
				setBackground(Color.white);
				setBorder(null);
				setFont(m_bold);
			}
			return this;
		}
	}

	/**
	 * Renders the stub rows: the first column shows the stub type with a "Class" icon,
	 * the second column shows the stub value.
	 */
	private class JMSStubTableRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setForeground(isSelected ? Color.WHITE : Color.BLACK);
			// Cells are reset for every row, because one renderer component is reused for all of
			// them.
			JMSStub stub = (JMSStub) value;
			if (stub != null) {
				 {
					setIcon(null);
					setText(null);
					setToolTipText(null);
					if (column == 0) {
						setIcon(CLASS_ICON);
						setText(stub.getType());
					}
					else if (column == 1) {
						setIcon(null);
						setText(stub.getValue());
					}
				}
			}
			return this;
		}
	}

	/**
	 * A row sorter used to control instance ordering according to user request.
	 */
	private class JMSStubRowSorter extends TableRowSorter<TableModel> {
		public JMSStubRowSorter(TableModel m) {
			super(m);
		}

		@Override
		protected boolean useToString(int column) {
			// Returning false makes the sorter use the comparator below on the stubs themselves
			// rather than on their string form.
			return false;
		}

		@Override
		public Comparator<JMSStub> getComparator(final int column) {
			// Column 0 sorts by type and column 1 by value; null values in column 1 sort first.
			return new Comparator<JMSStub>() {

				@Override
				public int compare(JMSStub stub1, JMSStub stub2) {
					switch (column) {
					case 0:
						return stub1.getType().compareTo(stub2.getType());
					case 1:
						if (stub1.getValue() == null || stub2.getValue() == null) {
							return (stub1.getValue() == null ? 0 : 1) - (stub2.getValue() == null ? 0 : 1);
						}
						return stub1.getValue().compareTo(stub2.getValue());
					}
					return 0;
				}
			};
		}
	}
	
	/**
	 * The tree cell renderer is responsible of displaying all nodes using specialized class node icons.
	 */
	private class RefTreeCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object o = node.getUserObject();
			if (o instanceof ClassNode) {
				setBackground(Color.WHITE);
				setForeground(sel ? Color.WHITE : Color.BLUE);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				setIcon(CLASS_ICON);
			}
			return this;
		}
	}

}
