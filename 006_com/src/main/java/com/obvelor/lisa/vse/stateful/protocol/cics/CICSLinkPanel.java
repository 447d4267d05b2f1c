package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.components.BandedTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to its own buttons and combo boxes as ActionListener and to all three trees as
 * TreeExpansionListener; as CICSProtocolUser it receives the handler's resp* callbacks, which
 * drive the trees, the status text and the countdown.
 */
final class CICSLinkPanel extends JPanel implements TreeExpansionListener, ActionListener, CICSProtocolUser
{
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Software Co.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(CICSLinkPanel.class);

	/**
	 * Sends every request and holds the connection state; the states Initial, NoBridge and OK let
	 * the panel proceed, and any other state is shown as an error through checkValidity.
	 */
	private CICSProtocolHandler protocolHandler;

	// Set once the handshake has been received
	private AtomicBoolean handshakeDone = new AtomicBoolean(false);

	// Virtualized program tabble
	static final int PTV_PROGRAM = 0;
	/**
	 * These column indexes, together with PTV_PROGRAM above, address both the table model and the
	 * ArrayList rows from getProgramsToVirtualize, so they must stay in step with the seven names
	 * in TableColumns; PTV_INFO is the last column, index 6.
	 */
	static final int PTV_PROGRAM_TYPE = 1;
	static final int PTV_REGION = 2;
	static final int PTV_GROUP = 3;
	static final int PTV_GROUP_TYPE = 4;
	static final int PTV_FILTERS = 5;
	static final int PTV_INFO = 6;

	/**
	 * Default shown in the max-number field, and the value used when that field holds a negative
	 * or non-numeric number.
	 */
	private static final int INIT_MAX_NBR_PROGRAMS = Rules.getCICSLinkMaxPrograms();

	// Resources
	private BandedTable tblToVirtualize;

	/**
	 * Icon and tooltip pairs for the status button: the running icon with the cancel tooltip marks
	 * an active countdown, and actionPerformed compares the tooltip text to decide whether a click
	 * cancels.
	 */
	private Icon StatusNormalResource;
	private Icon StatusRunningResource;
	private String StatusTimeoutMessage;
	private String StatusButtonNormalToolTip;
	private String StatusButtonCancelToolTip;
	private String StatusButtonCancelMessage;

	/**
	 * Static yet assigned by the instance method initializeExternalResources, so each new panel
	 * rewrites them; TableColumns is built from them in this order.
	 */
	private static String VirtTableColName_02;
	private static String VirtTableColName_02a;
	private static String VirtTableColName_03;
	private static String VirtTableColName_04;
	private static String VirtTableColName_05;
	private static String VirtTableColName_06;
	private static String VirtTableColName_07;

	/**
	 * Display labels that also serve as node names and combo entries; the tree builders and
	 * actionPerformed find nodes and choose models by comparing toString() with these exact
	 * strings.
	 */
	private String ConstantLPAR;
	private String ConstantCICSPlex;
	private String ConstantUser;

	private String ConstantRegion;
	private String ConstantProgram;

	/**
	 * Header names passed to the table model and again to setDataVector in
	 * setProgramsToVirtualize.
	 */
	private static String[] TableColumns;

	// Swing resources
	private JTree treeGroup;
	/**
	 * Three JTree widgets, each shown under one tab, whose models are swapped among the LPAR,
	 * CICSPlex and User variants when the group-type combo changes.
	 */
	private JTree treeRegion;
	private JTree treeProgram;
	private JTabbedPane tabGroups;

	/**
	 * Prefix filter and program-count limit sent with every program request.
	 */
	private UpperCaseTextField txtFilter;
	private JTextField txtStatus;
	private JTextField txtResName;
	private NumericTextField txtMaxNbr;
	private JPanel filterPanel;

	/**
	 * Only one of these sits in filterPanel's center at a time, chosen by programType; their field
	 * values become the PTV_FILTERS column of rows added from the trees.
	 */
	private JPanel dplFilterPanel;
	private JPanel dtpFilterPanel;

	private JComboBox<String> programType;

	private UpperCaseTextField lnkTransID;
	private UpperCaseTextField lnkSysID;
	private UpperCaseTextField lnkEIBTransID;
	private UpperCaseTextField lnkUserID;

	private UpperCaseTextField dtpConnName;
	private JComboBox<String> dtpConnType;
	private UpperCaseTextField dtpTransID;
	private UpperCaseTextField dtpEIBTransID;

	private JComboBox<String> groupTypeList;

	private JButton btnAdd;
	private JButton btnRemove;
	private JButton btnRefresh;

	private JButton btnPgmRefresh;
	private JButton btnManuallyAdd;
	private JButton btnStatus;
	/**
	 * Progress bar for the countdown; it runs from 0 to PROGRESS_MAX_VALUE, one step per second.
	 */
	private JProgressBar pbTimer;
	private static final int PROGRESS_MIN_VALUE = 0;
	/**
	 * Countdown length in one-second ticks for every request except the handshake, which uses 3.
	 */
	private static final int PROGRESS_MAX_VALUE = Rules.getCICSLinkTimeout();

	// Tree models
	DefaultTreeModel treeModelGroupLPAR;
	/**
	 * Nine models, one for each tree kind and group kind; initializeAvailableRegions replaces all
	 * of them after each handshake or refresh.
	 */
	DefaultTreeModel treeModelGroupCICSPlex;
	DefaultTreeModel treeModelGroupUser;

	DefaultTreeModel treeModelRegionLPAR;
	DefaultTreeModel treeModelRegionCICSPlex;
	DefaultTreeModel treeModelRegionUser;

	DefaultTreeModel treeModelProgramLPAR;
	DefaultTreeModel treeModelProgramCICSPlex;
	DefaultTreeModel treeModelProgramUser;

	// Tree root nodes
	private MainframeTreeNode lparRootNode;
	/**
	 * Root nodes of the nine models; the tree builders insert beneath these and the
	 * respConnectedAgents tab logic counts their children.
	 */
	private MainframeTreeNode cicsplexRootNode;
	private MainframeTreeNode userRootNode;

	private MainframeTreeNode regionRootNodeLPAR;
	private MainframeTreeNode regionRootNodeCICSPlex;
	private MainframeTreeNode regionRootNodeUser;

	private MainframeTreeNode programRootNodeLPAR;
	private MainframeTreeNode programRootNodeCICSPlex;
	private MainframeTreeNode programRootNodeUser;

	// Miscellaneous resources
	private MainframeTreeNode expandedNode = null;
	/**
	 * Non-null only while reqBeginRecording shows its modal dialog; both the Timer and
	 * respBeginRecordingOrPlayback close that dialog through it.
	 */
	private CICSRecordingProgressMonitor recordingProgressMonitor = null;
	/**
	 * Written by respBeginRecordingOrPlayback and read by reqBeginRecording once its dialog
	 * closes.
	 */
	private HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> errorList;
	private ArrayList<SystemInformation> timeouts;

	/**
	 * Taken from the agent-port-number field of the CONTROL record and shown in the status
	 * summary.
	 */
	private short nbrLPARConnections = 0;
	/**
	 * One key per agent record; a null value means that region's connection list has not arrived
	 * yet, and the connection wait ends when no null remains.
	 */
	private HashMap<SystemInformation, ArrayList<ConnectionList.Connections>> connectionList;

	/**
	 * Agents whose programs have arrived; the first addition also adds the Program tab, and
	 * treeExpanded skips agents already present.
	 */
	private HashSet<SystemInformation> expandedRegions = new HashSet<>();
	/**
	 * Maps a tab index to the tree shown there so btnAdd can read the visible tab's selection;
	 * each index is recorded as getTabCount() just before the matching addTab.
	 */
	private HashMap<Integer, JTree> tabTreeIndex = new HashMap<>();

	/**
	 * The running countdown; null means nothing is awaited, which makes three of the resp*
	 * callbacks return at once.
	 */
	private SwingWorker<Void, Integer> timer = null;
	/**
	 * Id the handler returned for the awaited request; stopWaitTimer resets it to 0.
	 */
	private int currentCorrelationID;

	/**
	 * Counts one tick per second up to maxValue and publishes each tick to the progress bar; if
	 * never cancelled it closes any recording dialog, shows the timeout status, restores the
	 * status button and, for the handshake wait, records the missing bridge.
	 */
	private class Timer extends SwingWorker<Void, Integer>
	{
		private boolean handshake = false;
		private int maxValue = PROGRESS_MAX_VALUE;

		public Timer(boolean handshake)
		{
			this.handshake = handshake;
			// The handshake wait is fixed at 3 ticks, so the bar shows 0, 1, 2 out of
			// PROGRESS_MAX_VALUE and then jumps to full when the wait runs out.
			this.maxValue = handshake ? 3 : PROGRESS_MAX_VALUE;
		}// Timer(boolean)

		@Override
		protected Void doInBackground() throws Exception
		{
			for (int i = 0; i < this.maxValue; ++i)
			{
				publish(Integer.valueOf(i));
				// cancel(true) interrupts this sleep, which throws InterruptedException out of
				// doInBackground; the isCancelled check catches a cancel that lands between
				// sleeps.
				Thread.sleep(1000);
				if (isCancelled()) return null;
			}// for

			// Reached only when no cancellation arrived within maxValue seconds.
			if (recordingProgressMonitor != null)
				recordingProgressMonitor.stopDialog(true, true);

			// Publishing the maximum fills the bar even for the 3-tick handshake wait.
			publish(Integer.valueOf(PROGRESS_MAX_VALUE));
			setStatusText(StatusTimeoutMessage);
			btnStatus.setIcon(StatusNormalResource);
			btnStatus.setToolTipText(StatusButtonNormalToolTip);
			if (handshake) displayNoBridgeMessage();
			return null;
		}// doInBackground()

		@Override
		protected void process(List<Integer> tick)
		{
			// Ticks arrive in batches on the event thread; skipping them after cancellation keeps
			// a late batch from overwriting the full bar set by stopWaitTimer.
			for (Integer t : tick) if (!isCancelled()) pbTimer.setValue(t.intValue());
		}// process(List<Integer>
	}// class Timer

	/**
	 * Loads icons, messages and labels from the module resource bundle; the constructor calls it
	 * before building any widget because the status button, the node labels and the table model
	 * all use these values.
	 */
	private void initializeExternalResources()
	{
		this.StatusNormalResource = ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.Status.Normal.Resource");
		this.StatusRunningResource = ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.Status.Running.Resource");

		this.StatusTimeoutMessage = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Timeout.Message");

		this.StatusButtonNormalToolTip = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Button.Normal.ToolTip");
		this.StatusButtonCancelToolTip = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Button.Cancel.ToolTip");

		this.StatusButtonCancelMessage = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Button.Cancel.Message");

		VirtTableColName_02 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.02");
		VirtTableColName_02a = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.02a");
		VirtTableColName_03 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.03");
		VirtTableColName_04 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.04");
		VirtTableColName_05 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.05");
		VirtTableColName_06 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.06");
		VirtTableColName_07 = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.ColName.07");

		// Virtualized program tabble
		TableColumns = new String[] {
		    VirtTableColName_02,
		    VirtTableColName_02a,
		    VirtTableColName_03,
		    VirtTableColName_04,
		    VirtTableColName_05,
		    VirtTableColName_06,
		    VirtTableColName_07};

		this.ConstantLPAR = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Constant.LPAR");
		this.ConstantCICSPlex = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Constant.CICSPlex");
		this.ConstantUser = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Constant.User");

		this.ConstantRegion = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Constant.Region");
		this.ConstantProgram = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Constant.Program");
	}// initializeExternalResources()

	/**
	 * Builds the status bar in the south, then a vertical split whose top holds the program table
	 * and whose bottom holds the available-resource trees and filters; it then loads the table
	 * from the handler and either shows a stored error or starts the bridge check.
	 */
	CICSLinkPanel(CICSProtocolHandler protocolHandler, TestExec testExec)
	{
		super(new BorderLayout(0, 0));

		this.protocolHandler = protocolHandler;
		// Registers this panel for the handler's replies before checkForBridge runs, so the
		// handshake reply has a receiver.
		this.protocolHandler.setCaller(this);

		initializeExternalResources();

		JPanel tbStatus = new JPanel(new GridBagLayout());
		add(tbStatus, "South");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 0, 5, 0);

		// A click cancels the countdown only while this button shows the cancel tooltip.
		this.btnStatus = ButtonManager.makeIconButton(StatusButtonNormalToolTip, this.StatusNormalResource);
		tbStatus.add(this.btnStatus, gbc);
		this.btnStatus.addActionListener(this);

		gbc.insets = new Insets(5, 0, 5, 5);
		this.pbTimer = new JProgressBar(PROGRESS_MIN_VALUE, PROGRESS_MAX_VALUE);
		tbStatus.add(this.pbTimer, gbc);

		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 5, 0);
		this.txtStatus = new JTextField();
		this.txtStatus.setEditable(false);
		this.txtStatus.setBorder(null);
		tbStatus.add(this.txtStatus, gbc);
		this.txtStatus.setColumns(10);

		JSplitPane spMain = new JSplitPane();
		spMain.setResizeWeight(0.5);
		// Initial top height in pixels; the resize weight of 0.5 then shares later size changes
		// evenly.
		spMain.setDividerLocation(170);
		spMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
		spMain.setOneTouchExpandable(true);
		spMain.setContinuousLayout(true);
		add(spMain, "Center");

		JPanel panelSpTop = new JPanel();
		panelSpTop.setBorder(new EmptyBorder(5, 5, 5, 5));
		spMain.setLeftComponent(panelSpTop);
		panelSpTop.setLayout(new BorderLayout(0, 0));

		JPanel topGrid = new JPanel();
		panelSpTop.add(topGrid, "North");
		topGrid.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel titlePanel = new JPanel();
		topGrid.add(titlePanel);
		titlePanel.setLayout(new BorderLayout(0, 0));

		titlePanel.add(ClientUtils.getTitlePanel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.VirtTable.Header")), "North");

		JPanel manualAddGrid = new JPanel();
		topGrid.add(manualAddGrid);
		manualAddGrid.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel manualAddRow = new JPanel();
		FlowLayout manualAddLayout = (FlowLayout)manualAddRow.getLayout();
		manualAddLayout.setVgap(0);
		manualAddLayout.setHgap(3);
		manualAddLayout.setAlignment(FlowLayout.LEFT);
		manualAddGrid.add(manualAddRow);

		JLabel lblManualAdd = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.ManualAdd.Label"));
		manualAddRow.add(lblManualAdd);

		btnManuallyAdd = ButtonManager.makeIconButton(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.ManualAdd.ToolTip"),ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.UI.ManualAdd.Resource"));
		manualAddRow.add(btnManuallyAdd);
		btnManuallyAdd.addActionListener(this);

		JLabel lblDelete = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Delete.Label"));
		manualAddRow.add(lblDelete);

		btnRemove = ButtonManager.makeIconButton(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Delete.ToolTip"), ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.UI.Delete.Resource"));
		manualAddRow.add(btnRemove);
		btnRemove.addActionListener(this);

		JLabel lblResName = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.ResourceName.Label"));
		manualAddRow.add(lblResName);

		txtResName = new JTextField(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.ResourceName.Value"));
		txtResName.setColumns(25);
		manualAddRow.add(txtResName);

		tblToVirtualize = new BandedTable();
		// The auto-created sorter lets view order differ from model order, so view row indexes
		// must go through convertRowIndexToModel before the model is touched; sortsOnUpdates
		// re-sorts after rows are added or changed.
		tblToVirtualize.setAutoCreateRowSorter(true);
		((DefaultRowSorter<?, ?>)tblToVirtualize.getRowSorter()).setSortsOnUpdates(true);
		tblToVirtualize.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelSpTop.add(new JScrollPane(tblToVirtualize), "Center");

		// Lets create the table model and pass it the column names
		Object[][] tableRows = new Object[0][tblToVirtualize.getColumnCount()];
		// Starts with no rows; every column is typed String and no cell can be edited in place, so
		// rows change only through the dialogs, the trees and the remove button.
		tblToVirtualize.setModel(new DefaultTableModel(tableRows, TableColumns)
		    {
			Class<?>[] columnTypes = new Class[] {
			    String.class,
			    String.class,
			    String.class,
			    String.class,
			    String.class,
			    String.class,
			    String.class
			};

			public Class<?> getColumnClass(int columnIndex)
			{
				return this.columnTypes[columnIndex];
			}// getColumnClass(int)

			public boolean isCellEditable(int r, int c)
			{
				return false;
			}// isCellEditable(int, int)
		});

		// Only the first five columns get preferred widths; the filter and info columns keep the
		// default.
		tblToVirtualize.getColumnModel().getColumn(CICSLinkPanel.PTV_PROGRAM).setPreferredWidth(70);
		tblToVirtualize.getColumnModel().getColumn(CICSLinkPanel.PTV_PROGRAM_TYPE).setPreferredWidth(40);
		tblToVirtualize.getColumnModel().getColumn(CICSLinkPanel.PTV_REGION).setPreferredWidth(70);
		tblToVirtualize.getColumnModel().getColumn(CICSLinkPanel.PTV_GROUP).setPreferredWidth(95);
		tblToVirtualize.getColumnModel().getColumn(CICSLinkPanel.PTV_GROUP_TYPE).setPreferredWidth(70);

		((DefaultRowSorter<?, ?>)tblToVirtualize.getRowSorter()).toggleSortOrder(0);

		// A double-click opens ManuallyAddPrograms filled from the clicked row and writes the
		// dialog's values back into the same model row; the program name column is shown in the
		// dialog but never written back.
		tblToVirtualize.addMouseListener(new MouseAdapter()
		    {
			@SuppressWarnings("unchecked")
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					JTable table = (JTable)e.getSource();
					// Translates the selected view row into a model row, since the values read
					// below and the setValueAt calls work on model rows.
					int row = table.convertRowIndexToModel(table.getSelectedRow());
					if (row == -1) return;

					String[] rowData = new String[table.getColumnCount()];
					for (int i = 0; i < table.getColumnCount(); i++)
					{
						Object val = table.getModel().getValueAt(row, i);
						rowData[i] = val == null ? "" : val.toString();
					}
					// The dialog receives the connected agents, the per-region connection lists, a
					// copy of the current rows and the model index of the row being edited.
					ManuallyAddPrograms dlgManualAdd = new ManuallyAddPrograms(getProtocolHandler().getConnectedAgents(), connectionList, getProgramsToVirtualize(), row);
					dlgManualAdd.setProgram(rowData[CICSLinkPanel.PTV_PROGRAM]);
					dlgManualAdd.setProgramType(rowData[CICSLinkPanel.PTV_PROGRAM_TYPE]);
					// The type is read back from the dialog after setProgramType, so the filter
					// string below is parsed by whatever type the dialog holds.
					ProgramUpdate.Programs.ProgramType pgmType = ProgramUpdate.Programs.ProgramType.getType(dlgManualAdd.getProgramType());
					dlgManualAdd.setRegion(rowData[CICSLinkPanel.PTV_REGION]);
					dlgManualAdd.setGroup(rowData[CICSLinkPanel.PTV_GROUP]);
					dlgManualAdd.setGroupType(ManuallyAddPrograms.GroupType.getType(rowData[CICSLinkPanel.PTV_GROUP_TYPE]));

					if (pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK))
					{
						// The stored filter string is split back into its Link fields; the DTP
						// branch parses the same column into DTP fields instead.
						ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters(rowData[CICSLinkPanel.PTV_FILTERS]);
						dlgManualAdd.setLnkTransID(filters.getLnkTransID());
						dlgManualAdd.setLnkSysID(filters.getLnkSysID());
						dlgManualAdd.setEIBTransID(filters.getEIBTransID());
						dlgManualAdd.setUserID(filters.getUserID());
					}
					else if (pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP))
					{
						ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters(rowData[CICSLinkPanel.PTV_FILTERS]);
						dlgManualAdd.setDTPConnName(filters.getConnName());
						dlgManualAdd.setDTPConnType(filters.getConnType());
						dlgManualAdd.setDTPTransID(filters.getTransID());
						dlgManualAdd.setDTPEIBTransID(filters.getEIBTransID());
					}

					boolean okPressed = dlgManualAdd.showDialog();
					if (!okPressed) return;
					DefaultTableModel model = ((DefaultTableModel)table.getModel());

					// Only the type, region, group, group type and filters are rewritten; a
					// cancelled dialog returned above and left the row untouched.
					model.setValueAt(dlgManualAdd.getProgramType(), row, CICSLinkPanel.PTV_PROGRAM_TYPE);

					// Re-read because the user may have switched between LINK and DTP, which
					// decides which filter format is stored.
					pgmType = ProgramUpdate.Programs.ProgramType.getType(dlgManualAdd.getProgramType());

					model.setValueAt(dlgManualAdd.getRegion(), row, CICSLinkPanel.PTV_REGION);
					model.setValueAt(dlgManualAdd.getGroup(), row, CICSLinkPanel.PTV_GROUP);
					model.setValueAt(dlgManualAdd.getGroupType(), row, CICSLinkPanel.PTV_GROUP_TYPE);

					// A type that is neither LINK nor DTP leaves the old filter string in place.
					if (pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK))
					{
						ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters(dlgManualAdd.getLnkTransID(), dlgManualAdd.getLnkSysID(), dlgManualAdd.getEIBTransID(), dlgManualAdd.getUserID());
						model.setValueAt(filters.toFormatString(), row, CICSLinkPanel.PTV_FILTERS);
					}
					else if (pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP))
					{
						ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters(dlgManualAdd.getDTPConnName(), dlgManualAdd.getDTPConnType(), dlgManualAdd.getDTPTransID(), dlgManualAdd.getDTPEIBTransID());
						model.setValueAt(filters.toFormatString(), row, CICSLinkPanel.PTV_FILTERS);
					}
				}// if (e.getClickCount() == 2)]
			}// mouseClicked(MouseEvent)
		});// MouseAdapter()

		JPanel panelSpBot = new JPanel();
		panelSpBot.setBorder(new EmptyBorder(5, 5, 5, 5));
		spMain.setRightComponent(panelSpBot);
		panelSpBot.setLayout(new BorderLayout(0, 0));

		JPanel botGrid = new JPanel();
		panelSpBot.add(botGrid, "North");
		botGrid.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel availTitlePanel = new JPanel();
		botGrid.add(availTitlePanel);
		availTitlePanel.setLayout(new BorderLayout(0, 0));
		availTitlePanel.setBorder(new EmptyBorder(2, 0, 5, 0));

		availTitlePanel.add(ClientUtils.getTitlePanel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Available.Header")), BorderLayout.CENTER);

		JPanel availGrid = new JPanel();
		botGrid.add(availGrid);
		availGrid.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel availRow = new JPanel();
		FlowLayout availLayout = (FlowLayout)availRow.getLayout();
		availLayout.setVgap(0);
		availLayout.setHgap(3);
		availLayout.setAlignment(FlowLayout.LEFT);
		availGrid.add(availRow);

		JLabel lblAdd = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Add.Label"));
		availRow.add(lblAdd);

		btnAdd = ButtonManager.makeIconButton(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Add.ToolTip"), ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.UI.Add.Resource"));
		availRow.add(btnAdd);
		btnAdd.addActionListener(this);

		JLabel lblRefresh = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Refresh.Label"));
		availRow.add(lblRefresh);
		btnRefresh = ButtonManager.makeIconButton(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Refresh.ToolTip"),ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.UI.Refresh.Resource"));

		availRow.add(btnRefresh);
		btnRefresh.addActionListener(this);

		availRow.add(Box.createHorizontalStrut(3));

		groupTypeList = new JComboBox<>();
		groupTypeList.setEditable(false);
		groupTypeList.addActionListener(this);
		groupTypeList.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.GroupType.ToolTip"));
		availRow.add(groupTypeList);

		availRow.add(Box.createHorizontalStrut(3));

		JLabel lblFilter = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Prefix.Label"));
		availRow.add(lblFilter);

		this.txtFilter = new UpperCaseTextField();
		availRow.add(this.txtFilter);
		this.txtFilter.setColumns(10);
		this.txtFilter.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Prefix.ToolTip"));

		this.btnPgmRefresh = ButtonManager.makeIconButton(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.ProgramRefresh.ToolTip"),ModuleVSE.resources.getIcon("Mainframe.CICSLink.Panel.UI.ProgramRefresh.Resource"));
		availRow.add(this.btnPgmRefresh);
		this.btnPgmRefresh.addActionListener(this);

		availRow.add(Box.createHorizontalStrut(3));

		JLabel lblNbr = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.MaxNbr.Label"));
		availRow.add(lblNbr);

		// Seeded with the default limit; reqProgramsForRegion and reqProgramForAllRegions parse it
		// on every request.
		this.txtMaxNbr = new NumericTextField(String.valueOf(INIT_MAX_NBR_PROGRAMS));
		this.txtMaxNbr.setColumns(5);
		this.txtMaxNbr.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.MaxNbr.ToolTip"));
		availRow.add(this.txtMaxNbr);

		JSplitPane spTree = new JSplitPane();
		spTree.setResizeWeight(0.4);
		spTree.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		spTree.setOneTouchExpandable(true);
		spTree.setContinuousLayout(true);
		panelSpBot.add(spTree, "Center");

		this.filterPanel = new JPanel();
		this.filterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.filterPanel.setLayout(new BorderLayout());

		// Lists the LINK and DTP type names; the selection picks the visible filter panel and
		// becomes PTV_PROGRAM_TYPE for rows added from the trees.
		this.programType = new JComboBox<>(); // add the combo box to the
		                                      // North area of this panel
		this.programType.setPreferredSize(new Dimension(86, 20));
		this.programType.addItem(new String(ProgramUpdate.Programs.ProgramType.LINK.toString()));
		this.programType.addItem(new String(ProgramUpdate.Programs.ProgramType.DTP.toString()));
		this.programType.addActionListener(this);

		JPanel nPanel = new JPanel();
		nPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		nPanel.add(this.programType);
		this.filterPanel.add(nPanel, BorderLayout.NORTH);

		// Begin DPL/Link filter panel
		this.dplFilterPanel = new JPanel();
		this.dplFilterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Null layout: each label and field below is placed by absolute setBounds.
		this.dplFilterPanel.setLayout(null);

		int labelX = 6;
		// Non-English locales get 170-pixel labels instead of 130; fields start 4 pixels after the
		// label, e.g. 6 + 130 + 4 = 140 for English and 180 otherwise.
		int labelWidth = Locale.getDefault().getLanguage().equals("en") ? 130 : 170;
		int textboxX = labelX + labelWidth + 4;

		JLabel lblLinkTransactionId = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkTrnID.Label"));
		lblLinkTransactionId.setBounds(labelX, 7, labelWidth, 14);
		lblLinkTransactionId.setHorizontalAlignment(SwingConstants.RIGHT);
		this.dplFilterPanel.add(lblLinkTransactionId);

		JLabel lblLinkSystemId = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkSysID.Label"));
		lblLinkSystemId.setBounds(labelX, 32, labelWidth, 14);
		lblLinkSystemId.setHorizontalAlignment(SwingConstants.RIGHT);
		this.dplFilterPanel.add(lblLinkSystemId);

		JLabel lblEibTransactionId = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.EIBTrnID.Label"));
		lblEibTransactionId.setBounds(labelX, 57, labelWidth, 14);
		lblEibTransactionId.setHorizontalAlignment(SwingConstants.RIGHT);
		this.dplFilterPanel.add(lblEibTransactionId);

		JLabel lblUserId = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.UserID.Label"));
		lblUserId.setBounds(labelX, 82, labelWidth, 14);
		lblUserId.setHorizontalAlignment(SwingConstants.RIGHT);
		this.dplFilterPanel.add(lblUserId);

		this.lnkTransID = new UpperCaseTextField();
		this.lnkTransID.setBounds(textboxX, 4, 86, 20);
		this.dplFilterPanel.add(this.lnkTransID);
		this.lnkTransID.setColumns(10);
		this.lnkTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkTrnID.ToolTip"));

		this.lnkSysID = new UpperCaseTextField();
		this.lnkSysID.setBounds(textboxX, 29, 86, 20);
		this.dplFilterPanel.add(this.lnkSysID);
		this.lnkSysID.setColumns(10);
		this.lnkSysID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkSysID.ToolTip"));

		this.lnkEIBTransID = new UpperCaseTextField();
		this.lnkEIBTransID.setBounds(textboxX, 54, 86, 20);
		this.dplFilterPanel.add(this.lnkEIBTransID);
		this.lnkEIBTransID.setColumns(10);
		this.lnkEIBTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.EIBTrnID.ToolTip"));

		this.lnkUserID = new UpperCaseTextField();
		this.lnkUserID.setBounds(textboxX, 79, 86, 20);
		this.dplFilterPanel.add(this.lnkUserID);
		this.lnkUserID.setColumns(10);
		this.lnkUserID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.UserID.ToolTip"));
		// End DPL/Link filter panel

		// Begin DTP filter panel
		this.dtpFilterPanel = new JPanel();
		this.dtpFilterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.dtpFilterPanel.setBounds(10, 124, 290, 130);
		// Starts hidden because LINK is the combo's first entry, so the DPL panel is the one shown
		// first.
		this.dtpFilterPanel.setVisible(false);
		this.dtpFilterPanel.setLayout(null);

		JLabel lblDTPConnName = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnName.Label"));
		lblDTPConnName.setBounds(23, 7, 90, 14);
		this.dtpFilterPanel.add(lblDTPConnName);

		JLabel lblDTPConnType = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnType.Label"));
		lblDTPConnType.setBounds(27, 32, 85, 14);
		this.dtpFilterPanel.add(lblDTPConnType);

		JLabel lblDTPTransId = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPTransID.Label"));
		lblDTPTransId.setBounds(38, 57, 85, 14);
		this.dtpFilterPanel.add(lblDTPTransId);

		JLabel lblDTPEIBTransID = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPEIBTransID.Label"));
		lblDTPEIBTransID.setBounds(20, 82, 95, 14);
		this.dtpFilterPanel.add(lblDTPEIBTransID);

		this.dtpConnName = new UpperCaseTextField();
		this.dtpConnName.setBounds(124, 4, 86, 20);
		this.dtpConnName.setColumns(10);
		this.dtpConnName.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnName.ToolTip"));

		this.dtpFilterPanel.add(this.dtpConnName);
		this.dtpConnType = new JComboBox<>();
		this.dtpConnType.setBounds(124, 29, 86, 20);
		// Offers REPLACE and PASS_THROUGH with REPLACE preselected; addRowToTable maps the
		// selected string back to the DTP filter connection type.
		this.dtpConnType.addItem(new String(ManuallyAddPrograms.ConnectionType.REPLACE.getValue()));
		this.dtpConnType.addItem(new String(ManuallyAddPrograms.ConnectionType.PASS_THROUGH.getValue()));
		this.dtpConnType.setEditable(false);
		this.dtpConnType.setSelectedIndex(0);
		this.dtpConnType.addActionListener(this);
		this.dtpConnType.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnType.ToolTip"));

		this.dtpFilterPanel.add(this.dtpConnType);

		this.dtpTransID = new UpperCaseTextField();
		this.dtpTransID.setBounds(124, 54, 86, 20);
		this.dtpTransID.setColumns(10);
		this.dtpTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPTransID.ToolTip"));

		this.dtpFilterPanel.add(this.dtpTransID);

		this.dtpEIBTransID = new UpperCaseTextField();
		this.dtpEIBTransID.setBounds(124, 79, 86, 20);
		this.dtpEIBTransID.setColumns(10);
		this.dtpEIBTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPEIBTransID.ToolTip"));
		this.dtpFilterPanel.add(this.dtpEIBTransID);
		// End DTP filter panel

		this.filterPanel.add(this.dplFilterPanel, BorderLayout.CENTER);

		// Tabs run down the left side and are added by respConnectedAgents and
		// respProgramsForRegion; the group-type combo retitles tab 0.
		this.tabGroups = new JTabbedPane(JTabbedPane.LEFT);
		spTree.setLeftComponent(this.tabGroups);
		spTree.setRightComponent(this.filterPanel);

		this.treeGroup = new JTree();
		this.treeGroup.setBorder(new LineBorder(new Color(0, 0, 0)));
		// The hidden root lets each group, region or program appear as a top-level entry.
		this.treeGroup.setRootVisible(false);
		this.treeGroup.addTreeExpansionListener(this);

		this.treeRegion = new JTree();
		this.treeRegion.setBorder(new LineBorder(new Color(0, 0, 0)));
		this.treeRegion.setRootVisible(false);
		this.treeRegion.addTreeExpansionListener(this);

		this.treeProgram = new JTree();
		this.treeProgram.setBorder(new LineBorder(new Color(0, 0, 0)));
		this.treeProgram.setRootVisible(false);
		this.treeProgram.addTreeExpansionListener(this);

		// One listener shared by all three trees: a double-click on a leaf adds that path as a
		// table row.
		MouseListener treeMouseListener = new MouseAdapter()
		    {
			@Override
			public void mousePressed(MouseEvent e)
			{
				JTree tree = (JTree)e.getComponent();
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
				// selRow is checked first, so selPath is not null by the time it is cast.
				if (selRow != -1 && ((MainframeTreeNode)selPath.getLastPathComponent()).isLeaf() && e.getClickCount() == 2) CICSLinkPanel.this.addRowToTable(selPath);
			}// mousePressed(MouseEvent)
		};// MouseAdapter()

		this.treeGroup.addMouseListener(treeMouseListener);
		this.treeRegion.addMouseListener(treeMouseListener);
		this.treeProgram.addMouseListener(treeMouseListener);

		// Shows the handler's stored name; storeResourceName copies edits back.
		this.txtResName.setText(this.protocolHandler.getResourceName());

		// Copies the six stored columns of each saved program and blanks PTV_INFO, so info text
		// from an earlier session is not restored.
		for (ArrayList<Object> program : this.protocolHandler.getProgramsToVirtualize())
		{
			Object[] tableRow = new Object[this.tblToVirtualize.getColumnCount()];
			tableRow[CICSLinkPanel.PTV_PROGRAM] = program.get(CICSLinkPanel.PTV_PROGRAM);
			tableRow[CICSLinkPanel.PTV_PROGRAM_TYPE] = program.get(CICSLinkPanel.PTV_PROGRAM_TYPE);
			tableRow[CICSLinkPanel.PTV_REGION] = program.get(CICSLinkPanel.PTV_REGION);
			tableRow[CICSLinkPanel.PTV_GROUP] = program.get(CICSLinkPanel.PTV_GROUP);
			tableRow[CICSLinkPanel.PTV_GROUP_TYPE] = program.get(CICSLinkPanel.PTV_GROUP_TYPE);
			tableRow[CICSLinkPanel.PTV_FILTERS] = program.get(CICSLinkPanel.PTV_FILTERS);
			tableRow[CICSLinkPanel.PTV_INFO] = "";

			((DefaultTableModel)this.tblToVirtualize.getModel()).addRow(tableRow);
		}// for (ArrayList<Object> program

		// Created here, before checkForBridge, because a handshake reply can lead to
		// respConnectedAgents, which writes to this map.
		this.connectionList = new HashMap<>();

		// An error state carried over from before shows the error and skips the bridge check.
		if ((this.protocolHandler.getState() != CICSProtocolHandler.State.Initial) && (this.protocolHandler.getState() != CICSProtocolHandler.State.NoBridge) && (this.protocolHandler.getState() != CICSProtocolHandler.State.OK))
		{
			// Shows the stored error and returns without a bridge check, leaving the trees empty
			// until Refresh is used.
			displayProtocolHandlerError();
			return;
		}// if ((this.protocolHandler.getState() != State.Initial) &&

		checkForBridge();
	}// CICSLinkPanel(CICSProtocolHandler, TestExec)

	/**
	 * Asks the handler to start its message handler; any state other than NoBridge, Initial or OK
	 * is shown as an error. Otherwise, unless a handshake reply already came back during
	 * initMessageHandler, it starts the 3-tick handshake wait, whose expiry sets NoBridge.
	 */
	private void checkForBridge()
	{
		setStatusText(ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.CICSLinkPanel.str.1"));
		CICSProtocolHandler.State state = null;
		// A LisaException leaves state null, which matches none of the three accepted states, so
		// the error path below runs.
		try { state = this.protocolHandler.initMessageHandler(); }
		catch (LisaException e){}

		if ((state != CICSProtocolHandler.State.NoBridge) && (state != CICSProtocolHandler.State.Initial) && (state != CICSProtocolHandler.State.OK))
		{
			displayProtocolHandlerError();
			return;
		}// if ((state != CICSProtocolHandler.State.NoBridge) &&

		// getAndSet(false) reads and clears the flag in one step, so a handshake that arrived
		// during initMessageHandler skips the wait, and the next check starts from a cleared flag.
		if (!this.handshakeDone.getAndSet(false))
		{
			// if the handshake hasn't completed yet, then start
			// a 3 second timer to display the no-bridge message
			startWaitTimer(0, true);
		}// if (!this.handshakeDone.getAndSet(false))
	}// checkForBridge()

	/**
	 * Writes the error text from isProtocolHandlerValid to the status field and also shows it in a
	 * modal error dialog with no parent.
	 */
	private void displayProtocolHandlerError()
	{
		String phStatus = isProtocolHandlerValid();
		setStatusText(phStatus);

		JOptionPane.showMessageDialog(null, phStatus, ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.Title"), JOptionPane.ERROR_MESSAGE);
	}// displayProtocolHandlerError()

	/**
	 * Handles the bridge handshake: marks it received, stops the handshake wait so its expiry
	 * cannot set NoBridge, sets the handler state to OK, resets every tree and requests the agent
	 * list.
	 */
	public void respHandshake(boolean goodHandshake)
	{
		// checkForBridge reads this flag after initMessageHandler returns, so setting it here lets
		// an early reply suppress the handshake wait.
		this.handshakeDone.set(true);
		stopWaitTimer();
		this.protocolHandler.setState(CICSProtocolHandler.State.OK);
		initializeAvailableRegions();
		reqConnectedAgents();
	}// respHandshake(boolean)

	/**
	 * Called from the Timer when the 3-tick handshake wait runs out; the NoBridge state makes
	 * isProtocolHandlerValid report the bridge error.
	 */
	private void displayNoBridgeMessage()
	{
		this.protocolHandler.setState(CICSProtocolHandler.State.NoBridge);
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Bridge.Error.Status.Text"));
	}// displayNoBridgeMessage()

	@SuppressWarnings("unchecked")
	private void addRowToTable(TreePath path)
	{
		String program = null;
		String type = this.programType.getSelectedItem().toString();
		String region = null;
		String group = null;
		String groupType = null;

		for (int i = 0; i < path.getPathCount(); ++i)
		{
			MainframeTreeNode node = (MainframeTreeNode)path.getPathComponent(i);
			if (node.isProgram()) program = node.toString();
			else if (node.isRegion()) region = node.toString();
			else if (node.isGroup())
			{
				group = node.toString();
				if (node.isLPAR()) groupType = ManuallyAddPrograms.GroupType.LPAR.getValue();
				if (node.isCICSPlex()) groupType = ManuallyAddPrograms.GroupType.CICSPLEX.getValue();
				if (node.isUser()) groupType = ManuallyAddPrograms.GroupType.USER.getValue();
			}// if (node.isProgram())
		}// for (int i = 0

		if (program == null) return;

		// Either a region or a group alone is enough for a row.
		if (region == null && group == null) return;

		// Checked against all current rows with -1 as the row argument; a match adds nothing.
		if (CICSProtocolHandler.checkForDuplicates(getProgramsToVirtualize(), program, type, region, group, groupType, -1)) return;

		Object[] tableRow = new Object[this.tblToVirtualize.getColumnCount()];

		tableRow[CICSLinkPanel.PTV_PROGRAM] = StrUtil.safeString(program);
		tableRow[CICSLinkPanel.PTV_PROGRAM_TYPE] = StrUtil.safeString(type);
		tableRow[CICSLinkPanel.PTV_REGION] = StrUtil.safeString(region);
		tableRow[CICSLinkPanel.PTV_GROUP] = StrUtil.safeString(group);
		tableRow[CICSLinkPanel.PTV_GROUP_TYPE] = StrUtil.safeString(groupType);
		tableRow[CICSLinkPanel.PTV_FILTERS] = "";

		// A type that is neither LINK nor DTP leaves the filter column as the empty string set
		// above.
		if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.LINK.toString()))
		{
			ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters(this.lnkTransID.getText(), this.lnkSysID.getText(), this.lnkEIBTransID.getText(), this.lnkUserID.getText());
			tableRow[CICSLinkPanel.PTV_FILTERS] = filters.toFormatString();
		}// if (this.programType.getSelectedItem().toString().equals
		else if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.DTP.toString()))
		{
			ProgramUpdate.Programs.DTPProgramFilters.ConnectionType conntype = null;
			// The combo's string is matched against the display values; if it matches neither,
			// conntype stays null and is passed on as null.
			if (((String)this.dtpConnType.getSelectedItem()).equals(ManuallyAddPrograms.ConnectionType.REPLACE.getDisplayValue())) conntype = ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.REPLACE;
			else if (((String)this.dtpConnType.getSelectedItem()).equals(ManuallyAddPrograms.ConnectionType.PASS_THROUGH.getDisplayValue())) conntype = ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.PASS_THROUGH;

			ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters(this.dtpConnName.getText(), conntype, this.dtpTransID.getText(), this.dtpEIBTransID.getText());
			tableRow[CICSLinkPanel.PTV_FILTERS] = filters.toFormatString();
		}// else if (this.programType.getSelectedItem().toString()
		 // .equals

		tableRow[CICSLinkPanel.PTV_INFO] = "";

		((DefaultTableModel)this.tblToVirtualize.getModel()).addRow(tableRow);

		// Scrolls the table to its last view row.
		this.tblToVirtualize.scrollRectToVisible(this.tblToVirtualize.getCellRect(this.tblToVirtualize.getRowCount() - 1, 0, true));
	}// addRowToTable(TreePath)

	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();

		if (o instanceof JComboBox<?>)
		{
			// The tab-count guard makes this a no-op while the combo is emptied or first filled
			// with no tabs present.
			if (o == this.groupTypeList && this.tabGroups.getTabCount() > 0)
			{
				if (this.groupTypeList.getSelectedItem().equals(this.ConstantLPAR))
				{
					// Only tab 0's title changes; the Region and Program tabs keep their titles
					// while their models switch to the chosen group kind.
					this.tabGroups.setTitleAt(0, this.ConstantLPAR);
					this.treeGroup.setModel(this.treeModelGroupLPAR);
					this.treeRegion.setModel(this.treeModelRegionLPAR);
					this.treeProgram.setModel(this.treeModelProgramLPAR);
				}// if (this.groupTypeList.getSelectedItem().equals

				if (this.groupTypeList.getSelectedItem().equals(this.ConstantCICSPlex))
				{
					this.tabGroups.setTitleAt(0, this.ConstantCICSPlex);
					this.treeGroup.setModel(this.treeModelGroupCICSPlex);
					this.treeRegion.setModel(this.treeModelRegionCICSPlex);
					this.treeProgram.setModel(this.treeModelProgramCICSPlex);
				}// if (this.groupTypeList.getSelectedItem().equals

				if (this.groupTypeList.getSelectedItem().equals(this.ConstantUser))
				{
					this.tabGroups.setTitleAt(0, this.ConstantUser);
					this.treeGroup.setModel(this.treeModelGroupUser);
					this.treeRegion.setModel(this.treeModelRegionUser);
					this.treeProgram.setModel(this.treeModelProgramUser);
				}// if (this.groupTypeList.getSelectedItem().equals
			}// if (o == this.groupTypeList
			// Remove-then-add keeps exactly one filter panel in filterPanel's center.
			if (o == this.programType)
			{
				if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.LINK.toString()))
				{
					this.dtpFilterPanel.setVisible(false);
					this.filterPanel.remove(this.dtpFilterPanel);
					this.dplFilterPanel.setVisible(true);
					this.filterPanel.add(this.dplFilterPanel, BorderLayout.CENTER);

				}// if (this.programType.getSelectedItem().toString()
				if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.DTP.toString()))
				{
					this.dplFilterPanel.setVisible(false);
					this.filterPanel.remove(this.dplFilterPanel);
					this.dtpFilterPanel.setVisible(true);
					this.filterPanel.add(this.dtpFilterPanel, BorderLayout.CENTER);
				}// if (this.programType.getSelectedItem().toString()
			}// if (o
		}// if (o instanceof JComboBox<?>)

		if (o instanceof JButton)
		{
			if (o == this.btnAdd)
			{
				// Finds the visible tab's tree by tab index and passes each selected path to
				// addRowToTable, which skips non-program paths and duplicates one by one. The
				// fallback LPAR tab added when no agent was found has no index entry, so nothing
				// is added there.
				JTree currTree = this.tabTreeIndex.get(Integer.valueOf(this.tabGroups.getSelectedIndex()));
				if (currTree == null || currTree.getSelectionCount() == 0) return;

				for (TreePath selPath : currTree.getSelectionPaths()) addRowToTable(selPath);

				return;
			}// if (o == this.btnAdd)
			else if (o == this.btnRemove)
			{
				if (this.tblToVirtualize.getSelectedRowCount() == 0) return;

				int ret = JOptionPane.showConfirmDialog(null, ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Remove.Text"), ModuleVSE.resources.get("Mainframe.CICSLink.Panel.UI.Remove.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (ret == JOptionPane.NO_OPTION) return;

				DefaultTableModel model = ((DefaultTableModel)this.tblToVirtualize.getModel());
				// We have to leave the loop backwards because when you remove a
				// row, the
				// list shifts up. By leaving the loop backwards, we are sure
				// not to
				// effect the upper list values
				int[] rawrows = this.tblToVirtualize.getSelectedRows();
				int[] rows = new int [rawrows.length];
				for (int rr = 0; rr < rawrows.length; rr++)
				{
					// Selected view rows are turned into model rows and sorted, then removed from
					// the highest down; e.g. model rows {4, 1, 7} sort to 1, 4, 7 and are removed
					// as 7, 4, 1, so each index still points at its original row.
					rows[rr] = this.tblToVirtualize.convertRowIndexToModel(rawrows[rr]);
				}// for (int rr = 0
				Arrays.sort(rows);
				for (int row = rows.length - 1; row >= 0; --row) model.removeRow(rows[row]);

				return;
			}// else if (o == this.btnRemove)
			else if (o == this.btnRefresh)
			{
				// Stops any running countdown first. From an error state it re-initialises the
				// handler and, only on OK, rebuilds the trees and requests agents; from NoBridge,
				// Initial or OK it repeats the bridge check instead.
				if (this.timer != null) stopWaitTimer();

				CICSProtocolHandler.State state = this.protocolHandler.getState();
				if ((state != CICSProtocolHandler.State.NoBridge) && (state != CICSProtocolHandler.State.Initial) && (state != CICSProtocolHandler.State.OK))
				{
					state = this.protocolHandler.getState();
					if ((state != CICSProtocolHandler.State.OK) && (state != CICSProtocolHandler.State.Initial))
					{
						// Any result other than OK, or a LisaException, shows the error and leaves
						// the trees as they were.
						try { if (this.protocolHandler.initMessageHandler() != CICSProtocolHandler.State.OK){ displayProtocolHandlerError(); return; } }
						catch (LisaException ex) { displayProtocolHandlerError(); return; }
					}// if ((state != CICSProtocolHandler.State.OK) &&

					initializeAvailableRegions();
					reqConnectedAgents();
					return;
				}// if ((state != CICSProtocolHandler.State.NoBridge) &&

				checkForBridge();
				return;
			}// else if (o == this.btnRefresh)
			else if (o == this.btnPgmRefresh)
			{
				// Requests programs for every region with the current prefix and limit, under one
				// countdown.
				reqProgramForAllRegions();
				return;
			}// else if (o == this.btnPgmRefresh)
			else if (o == this.btnManuallyAdd)
			{
				// Opens an empty dialog with the agents, the per-region connection lists and the
				// current rows; on OK a row is built from its values with the same type-dependent
				// filter encoding as the edit path, and PTV_INFO is left blank.
				ManuallyAddPrograms dlgManualAdd = new ManuallyAddPrograms(this.protocolHandler.getConnectedAgents(), this.connectionList, getProgramsToVirtualize());

				boolean okPressed = dlgManualAdd.showDialog();

				if (!okPressed) return;
				Object[] tableRow = new Object[this.tblToVirtualize.getColumnCount()];
				tableRow[CICSLinkPanel.PTV_PROGRAM] = dlgManualAdd.getProgram();
				tableRow[CICSLinkPanel.PTV_PROGRAM_TYPE] = dlgManualAdd.getProgramType();
				tableRow[CICSLinkPanel.PTV_REGION] = dlgManualAdd.getRegion();
				tableRow[CICSLinkPanel.PTV_GROUP] = dlgManualAdd.getGroup();
				tableRow[CICSLinkPanel.PTV_GROUP_TYPE] = dlgManualAdd.getGroupType();

				ProgramUpdate.Programs.ProgramType pgmType = ProgramUpdate.Programs.ProgramType.getType(dlgManualAdd.getProgramType());

				if (pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK))
				{
					ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters(dlgManualAdd.getLnkTransID(), dlgManualAdd.getLnkSysID(), dlgManualAdd.getEIBTransID(), dlgManualAdd.getUserID());
					tableRow[CICSLinkPanel.PTV_FILTERS] = filters.toFormatString();
				}// if (pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK))
				else if (pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP))
				{
					ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters(dlgManualAdd.getDTPConnName(), dlgManualAdd.getDTPConnType(), dlgManualAdd.getDTPTransID(), dlgManualAdd.getDTPEIBTransID());
					tableRow[CICSLinkPanel.PTV_FILTERS] = filters.toFormatString();
				}// else if (pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP))

				tableRow[CICSLinkPanel.PTV_INFO] = "";

				((DefaultTableModel)this.tblToVirtualize.getModel()).addRow(tableRow);

				this.tblToVirtualize.scrollRectToVisible(this.tblToVirtualize.getCellRect(this.tblToVirtualize.getRowCount() - 1, 0, true));

				return;
			}// else if (o == this.btnManuallyAdd)
			else if (o == this.btnStatus)
			{
				// The tooltip doubles as state: it equals the cancel text only between
				// startWaitTimer and either stopWaitTimer or the Timer's expiry.
				if (this.btnStatus.getToolTipText().equals(this.StatusButtonCancelToolTip))
				{
					stopWaitTimer();
					setStatusText(this.StatusButtonCancelMessage);
				}// if (this.btnStatus.getToolTipText().equals
				return;
			}// else if (o == this.btnStatus)
		}// if (o instanceof JButton)
	}// actionPerformed(ActionEvent)

	/**
	 * Discards all tree content: it clears the handler's agent list, builds new roots and models
	 * for each tree kind, shows the LPAR models, removes every tab, forgets which regions
	 * delivered programs and empties the group combo. It runs after a handshake and on refresh,
	 * just before reqConnectedAgents fills everything again.
	 */
	private void initializeAvailableRegions()
	{
		// Agent records from the coming reqConnectedAgents reply rebuild this list.
		this.protocolHandler.clearConnectedAgents();

		this.lparRootNode = new MainframeTreeNode(this.ConstantLPAR, MainframeTreeNode.NodeType.Root);
		this.cicsplexRootNode = new MainframeTreeNode(this.ConstantCICSPlex, MainframeTreeNode.NodeType.Root);
		this.userRootNode = new MainframeTreeNode(this.ConstantUser, MainframeTreeNode.NodeType.Root);

		this.regionRootNodeLPAR = new MainframeTreeNode(this.ConstantRegion, MainframeTreeNode.NodeType.Root);
		this.regionRootNodeCICSPlex = new MainframeTreeNode(this.ConstantRegion, MainframeTreeNode.NodeType.Root);
		this.regionRootNodeUser = new MainframeTreeNode(this.ConstantRegion, MainframeTreeNode.NodeType.Root);

		this.programRootNodeLPAR = new MainframeTreeNode(this.ConstantProgram, MainframeTreeNode.NodeType.Root);
		this.programRootNodeCICSPlex = new MainframeTreeNode(this.ConstantProgram, MainframeTreeNode.NodeType.Root);
		this.programRootNodeUser = new MainframeTreeNode(this.ConstantProgram, MainframeTreeNode.NodeType.Root);

		this.treeModelGroupLPAR = new DefaultTreeModel(this.lparRootNode);
		this.treeGroup.setModel(this.treeModelGroupLPAR);
		this.treeModelGroupCICSPlex = new DefaultTreeModel(this.cicsplexRootNode);
		this.treeModelGroupUser = new DefaultTreeModel(this.userRootNode);
		this.treeModelRegionLPAR = new DefaultTreeModel(this.regionRootNodeLPAR);
		this.treeModelRegionCICSPlex = new DefaultTreeModel(this.regionRootNodeCICSPlex);
		this.treeModelRegionUser = new DefaultTreeModel(this.regionRootNodeUser);
		this.treeRegion.setModel(this.treeModelRegionLPAR);
		this.treeModelProgramLPAR = new DefaultTreeModel(this.programRootNodeLPAR);
		this.treeModelProgramCICSPlex = new DefaultTreeModel(this.programRootNodeCICSPlex);
		this.treeModelProgramUser = new DefaultTreeModel(this.programRootNodeUser);
		this.treeProgram.setModel(this.treeModelProgramLPAR);
		// Tabs are removed before the combo is emptied, so the action events fired by
		// removeAllItems find no tabs and skip the model swap in actionPerformed.
		this.tabGroups.removeAll();
		this.expandedRegions.clear();
		this.groupTypeList.removeAllItems();
	}// initializeAvailableRegions()

	/**
	 * Called from the Timer's worker thread as well as the event thread; locking on txtStatus
	 * serialises these writes with one another.
	 */
	public void setStatusText(String statusText)
	{
		synchronized (this.txtStatus)
		{
			this.txtStatus.setText(statusText);
		}// synchronized (this.txtStatus)
	}// setStatusText(String)

	public void respTextMessage(String text)
	{
		setStatusText(text);
	}// respTextMessage(String)

	private void startWaitTimer(int correlationID)
	{
		startWaitTimer(correlationID, false);
	}// startWaitTimer(int)

	/**
	 * Resets the bar to 0, switches the status button to its cancel state, records the correlation
	 * id and starts a new Timer on a worker thread.
	 */
	private void startWaitTimer(int correlationID, boolean handshake)
	{
		this.pbTimer.setValue(0);
		this.btnStatus.setIcon(this.StatusRunningResource);
		this.btnStatus.setToolTipText(this.StatusButtonCancelToolTip);
		this.timer = new Timer(handshake);
		this.currentCorrelationID = correlationID;
		this.timer.execute();
	}// startWaitTimer(int, boolean)

	/**
	 * With no timer it only resets the button, id and bar. Nulling timer makes the agent, program
	 * and recording replies be ignored until the next request starts a countdown.
	 */
	private void stopWaitTimer()
	{
		if (this.timer != null) this.timer.cancel(true);
		this.timer = null;
		this.currentCorrelationID = 0;
		this.btnStatus.setIcon(this.StatusNormalResource);
		this.btnStatus.setToolTipText(this.StatusButtonNormalToolTip);
		this.pbTimer.setValue(PROGRESS_MAX_VALUE);
	}// stopWaitTimer()

	@SuppressWarnings("unchecked")
	private void reqConnectedAgents()
	{
		// The reply arrives through respConnectedAgents, one record per agent followed by a
		// CONTROL record.
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.01"));
		int correlationID = this.protocolHandler.reqConnectedAgents();
		startWaitTimer(correlationID);
	}// reqConnectedAgents()

	/**
	 * Finds or creates a child named nodeName, keeping children in ascending String.compareTo
	 * order: it scans in order, returns the first equal child, inserts before the first greater
	 * one, or appends at the end. E.g. with children ABC and DEF, CAT is inserted at index 1,
	 * while DEF returns the existing node with its type and flag unchanged. The scan relies on the
	 * children already being sorted, which holds when every insert goes through here.
	 */
	private MainframeTreeNode insertNode(DefaultTreeModel treeModel, MainframeTreeNode parentNode, MainframeTreeNode.NodeType type, String nodeName, boolean programs)
	{
		MainframeTreeNode parent = parentNode;

		for (int i = 0; i < parent.getChildCount(); ++i)
		{
			MainframeTreeNode childNode = (MainframeTreeNode)parent.getChildAt(i);
			int cmpRet = childNode.toString().compareTo(nodeName);

			// If this childNode is the node we are looking for, return it now
			if (cmpRet == 0) return childNode;

			// Else if the childNode name is greater then the nodeName, then
			// insert the nodeName here
			if (cmpRet > 0)
			{
				MainframeTreeNode newNode = new MainframeTreeNode(nodeName, type, programs);
				// insertNodeInto notifies the model's listeners, so a tree showing this model
				// picks up the node without a reload.
				treeModel.insertNodeInto(newNode, parent, i);
				return newNode;
			}// if (cmpRet > 0)
		}// for (int i = 0

		// Else the node doesn't exist so add it and return it
		MainframeTreeNode newNode = new MainframeTreeNode(nodeName, type, programs);
		treeModel.insertNodeInto(newNode, parent, parent.getChildCount());
		return newNode;
	}// insertNode(DefaultTreeModel, MainframeTreeNode,

	/**
	 * Called once per agent record and once more with a CONTROL record. Each agent record adds its
	 * region to connectionList and threads it into the region and group trees; the CONTROL record
	 * stops the countdown, picks which tabs and combo entries to show, and requests connection
	 * lists for all regions.
	 */
	public void respConnectedAgents(SystemInformation si)
	{
		// With no countdown, e.g. after the user cancelled or the wait ran out, late records are
		// dropped.
		if (this.timer == null)
		{
			return;
		}

		// If the system type for this PDU is CONTROL, then that
		// signals the end of the data flow, so we can stop
		// the timer now
		if (si.getSysType() == SystemInformation.SysInfoType.CONTROL)
		{
			// The agent-port-number field of the CONTROL record is stored as the LPAR connection
			// count for the summary.
			this.nbrLPARConnections = si.getAgentPortNumber();

			setStatusText(MessageFormat.format(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.02"), Integer.valueOf(this.protocolHandler.getConnectedAgents().size()), Short.valueOf(this.nbrLPARConnections)));

			// Let's stop the wait timer
			stopWaitTimer();

			// Every tab was removed by initializeAvailableRegions, so indexes recorded from here
			// on start at 0.
			this.tabTreeIndex.clear();

			// Tabs are added only for trees that have content: the LPAR group tree and the LPAR
			// region tree. The CICSPlex and User trees contribute combo entries only and come into
			// view when the combo swaps models into these same trees.
			if (this.treeModelGroupLPAR.getChildCount(this.lparRootNode) > 0)
			{
				this.groupTypeList.addItem(this.ConstantLPAR);
				this.tabTreeIndex.put(Integer.valueOf(this.tabGroups.getTabCount()), this.treeGroup);
				this.tabGroups.addTab(this.ConstantLPAR, new JScrollPane(this.treeGroup));

				this.treeModelGroupLPAR.reload(this.lparRootNode);
			}// if (this.treeModelGroupLPAR.getChildCount(this.lparRootNode) >
			 // 0)

			if (this.treeModelRegionLPAR.getChildCount(this.regionRootNodeLPAR) > 0)
			{
				this.tabTreeIndex.put(Integer.valueOf(this.tabGroups.getTabCount()), this.treeRegion);
				this.tabGroups.addTab(this.ConstantRegion, new JScrollPane(this.treeRegion));

				this.treeModelRegionLPAR.reload(this.regionRootNodeLPAR);
			}// if (this.treeModelRegionLPAR.getChildCount(...)

			if (this.treeModelGroupCICSPlex.getChildCount(this.cicsplexRootNode) > 0)
			{
				this.groupTypeList.addItem(this.ConstantCICSPlex);

				this.treeModelGroupCICSPlex.reload(this.cicsplexRootNode);
				this.treeModelRegionCICSPlex.reload(this.regionRootNodeCICSPlex);
			}// if (this.treeModelGroupCICSPlex.getChildCount(...)

			if (this.treeModelGroupUser.getChildCount(this.userRootNode) > 0)
			{
				this.groupTypeList.addItem(this.ConstantUser);

				this.treeModelGroupUser.reload(this.userRootNode);
				this.treeModelRegionUser.reload(this.regionRootNodeUser);
			}// if (this.treeModelGroupUser.getChildCount(...)

			// In case this is a new installation and nothing was found, we
			// will display the LPAR tabs and trees so the user can see it
			if (this.tabGroups.getTabCount() == 0)
			{
				// Added without a tabTreeIndex entry, so btnAdd has no tree to read on this tab.
				this.tabGroups.addTab(this.ConstantLPAR, new JScrollPane(this.treeGroup));

				this.treeModelGroupLPAR.reload(this.lparRootNode);
			}// if (this.tabGroups.getTabCount() == 0)

			boolean firstPass = true;
			// Each region gets a connection request; only the first id starts a countdown, which
			// respConnectionsForRegion stops once every region has its list. With an empty
			// connectionList no countdown is started.
			for (SystemInformation region : this.connectionList.keySet()) synchronized (this.connectionList)
			{
				int correlationID = reqConnectionsForRegion(region);

				if (firstPass)
				{
					firstPass = false;
					startWaitTimer(correlationID);
				}// if (firstPass)
			}// for (SystemInformation region : connectionList.keySet())

			return;
		}// if (si.getSysType() == SystemInformation.SysInfoType.CONTROL)

		// Add the region (applID) to the list for which we will get connection
		// information
		this.connectionList.put(si, null);

		// The applid is the region name used in every tree and in the agent lookups of
		// respProgramsForRegion and treeExpanded.
		String region = si.getApplID();

		setStatusText(MessageFormat.format(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.03"), region));

		// Each region tree gets, under the region, a label child naming the group kind; the group
		// names are hung beneath it further down. E.g. REG1 on LPAR SYSA yields REG1 > LPAR label
		// > SYSA in the LPAR region tree. The CICSPlex and User region trees get the region and
		// label even when those names are blank.
		MainframeTreeNode parentNodeRegionLPAR = insertNode(this.treeModelRegionLPAR, this.regionRootNodeLPAR, MainframeTreeNode.NodeType.Region, region, false);
		parentNodeRegionLPAR = insertNode(this.treeModelRegionLPAR, parentNodeRegionLPAR, MainframeTreeNode.NodeType.None, this.ConstantLPAR, false);

		MainframeTreeNode parentNodeRegionCICSPlex = insertNode(this.treeModelRegionCICSPlex, this.regionRootNodeCICSPlex, MainframeTreeNode.NodeType.Region, region, false);
		parentNodeRegionCICSPlex = insertNode(this.treeModelRegionCICSPlex, parentNodeRegionCICSPlex, MainframeTreeNode.NodeType.None, this.ConstantCICSPlex,
		                                      false);

		MainframeTreeNode parentNodeRegionUser = insertNode(this.treeModelRegionUser, this.regionRootNodeUser, MainframeTreeNode.NodeType.Region, region, false);
		parentNodeRegionUser = insertNode(this.treeModelRegionUser, parentNodeRegionUser, MainframeTreeNode.NodeType.None, this.ConstantUser, false);

		MainframeTreeNode parentNode = null;
		// Update LPAR group tree
		String groupName = null;
		// A blank LPAR name falls back to the LPAR label text, so every region appears in the LPAR
		// trees; the CICSPlex and User group trees only receive regions whose name is not blank.
		if (!si.getLpar().trim().isEmpty()) groupName = si.getLpar();
		else groupName = this.ConstantLPAR;

		parentNode = insertNode(this.treeModelGroupLPAR, this.lparRootNode, MainframeTreeNode.NodeType.LPAR, groupName, false);
		parentNode = insertNode(this.treeModelGroupLPAR, parentNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);
		// programs=true marks the node whose first expansion makes treeExpanded request that
		// region's programs.
		insertNode(this.treeModelGroupLPAR, parentNode, MainframeTreeNode.NodeType.Region, region, true);
		insertNode(this.treeModelRegionLPAR, parentNodeRegionLPAR, MainframeTreeNode.NodeType.LPAR, groupName, true);

		// Update CICSPlex group tree
		if (!si.getCicsplex().trim().isEmpty())
		{
			parentNode = insertNode(this.treeModelGroupCICSPlex, this.cicsplexRootNode, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), false);
			parentNode = insertNode(this.treeModelGroupCICSPlex, parentNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);
			insertNode(this.treeModelGroupCICSPlex, parentNode, MainframeTreeNode.NodeType.Region, region, true);
			insertNode(this.treeModelRegionCICSPlex, parentNodeRegionCICSPlex, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), true);
		}// if (!si.getCicsplex().trim().isEmpty())

		// Update User group tree
		if (!si.getUserGroup().trim().isEmpty())
		{
			parentNode = insertNode(this.treeModelGroupUser, this.userRootNode, MainframeTreeNode.NodeType.User, si.getUserGroup(), false);
			parentNode = insertNode(this.treeModelGroupUser, parentNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);
			insertNode(this.treeModelGroupUser, parentNode, MainframeTreeNode.NodeType.Region, region, true);
			insertNode(this.treeModelRegionUser, parentNodeRegionUser, MainframeTreeNode.NodeType.User, si.getUserGroup(), true);
		}// if (!si.getUserGroup().trim().isEmpty())
	}// respConnectedAgents(SystemInformation)

	/**
	 * Matches the reply to an agent by link id and agent sys id, then for each program adds
	 * entries to the program, region and group trees of each group kind the agent belongs to. The
	 * first reply after a reset adds the Program tab. Afterwards it reloads trees and stops the
	 * countdown.
	 */
	public void respProgramsForRegion(byte[] link, String agent, ArrayList<String> programList)
	{
		if (this.timer == null)
		{
			return;
		}

		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.04"));

		String regionName = null;
		SystemInformation si = null;

		// Arrays.equals compares the link id bytes by content; the first agent matching both keys
		// is used.
		for (SystemInformation s : this.protocolHandler.getConnectedAgents()) if (Arrays.equals(link, s.getLinkID()) && agent.equals(s.getAgentSysID()))
		{
			regionName = s.getApplID();
			si = s;
			break;
		}// if (Arrays.equals(link, s.getLinkID())

		if (regionName == null)
		{
			// An unknown agent is only logged; the countdown keeps running until it expires or is
			// cancelled.
			CICSLinkPanel.log.error(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Error.01"));
			return;
		}// if (regionName == null)

		// The set is empty only before the first program reply since the last tree reset, so the
		// Program tab is added once per reset.
		if (this.expandedRegions.size() == 0)
		{
			this.tabTreeIndex.put(Integer.valueOf(this.tabGroups.getTabCount()), this.treeProgram);
			this.tabGroups.addTab(this.ConstantProgram, new JScrollPane(this.treeProgram));
		}// if (expandedRegions.size() == 0)

		this.expandedRegions.add(si);

		DefaultTreeModel treeModelProgram = null;
		DefaultTreeModel treeModelRegion = null;

		for (String programName : programList)
		{
			MainframeTreeNode parentProgramNode = null;
			MainframeTreeNode rootProgramNode = null;

			MainframeTreeNode parentTmp = null;

			// Each program tree holds two views of the same data: program > Region label > region
			// > group, and program > group label > group > region. E.g. PGM1 on REG1 in SYSA gives
			// PGM1 > Region > REG1 > SYSA and PGM1 > LPAR > SYSA > REG1 in the LPAR program tree.
			if (!si.getLpar().trim().isEmpty())
			{
				treeModelProgram = this.treeModelProgramLPAR;

				rootProgramNode = this.programRootNodeLPAR;
				parentProgramNode = insertNode(treeModelProgram, rootProgramNode, MainframeTreeNode.NodeType.Program, programName, false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.LPAR, si.getLpar(), false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantLPAR, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.LPAR, si.getLpar(), false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);
			}// if (!si.getLpar().trim().isEmpty())

			if (!si.getCicsplex().trim().isEmpty())
			{
				treeModelProgram = this.treeModelProgramCICSPlex;
				rootProgramNode = this.programRootNodeCICSPlex;
				parentProgramNode = insertNode(treeModelProgram, rootProgramNode, MainframeTreeNode.NodeType.Program, programName, false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantCICSPlex, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);
			}// if (!si.getCicsplex().trim().isEmpty())

			if (!si.getUserGroup().trim().isEmpty())
			{
				treeModelProgram = this.treeModelProgramUser;
				rootProgramNode = this.programRootNodeUser;
				parentProgramNode = insertNode(treeModelProgram, rootProgramNode, MainframeTreeNode.NodeType.Program, programName, false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.User, si.getUserGroup(), false);

				parentTmp = insertNode(treeModelProgram, parentProgramNode, MainframeTreeNode.NodeType.None, this.ConstantUser, false);

				parentTmp = insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.User, si.getUserGroup(), false);

				insertNode(treeModelProgram, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);
			}// if (!si.getUserGroup().trim().isEmpty())

			// Add in the Region trees
			MainframeTreeNode parentRegionNode = null;
			MainframeTreeNode rootRegionNode = null;

			// Region-tree updates need the region's top node, which respConnectedAgents created;
			// the matching group-tree entries are then added through addToGroupTrees.
			if (!si.getLpar().isEmpty())
			{
				treeModelRegion = this.treeModelRegionLPAR;
				rootRegionNode = this.regionRootNodeLPAR;
				parentRegionNode = null;

				for (int i = 0; i < rootRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)rootRegionNode.getChildAt(i);
					if (childNode.toString().equals(regionName))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(regionName))
				}// for (int i = 0

				// A missing region node ends the whole method here, skipping the remaining
				// programs, the reload and the countdown stop.
				if (parentRegionNode == null) return;

				// Adds region > Program label > program > group, then finds the region's
				// group-kind label child and the group node beneath it so the program can be hung
				// there too.
				parentTmp = insertNode(treeModelRegion, parentRegionNode, MainframeTreeNode.NodeType.None, this.ConstantProgram, false);

				parentTmp = insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.LPAR, si.getLpar(), false);

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(this.ConstantLPAR))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(ConstantLPAR))
				}// for (int i = 0

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(si.getLpar()))
					{
						parentTmp = childNode;
						break;
					}// if (childNode.toString().equals(si.getLpar()))
				}// for (int i = 0

				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

				// Adds the program under this group's Region and Program branches in the LPAR
				// group tree.
				addToGroupTrees(this.treeModelGroupLPAR, this.lparRootNode, MainframeTreeNode.NodeType.LPAR, si.getLpar(), regionName, programName);
			}// if (!si.getLpar().isEmpty())

			if (!si.getCicsplex().trim().isEmpty())
			{
				treeModelRegion = this.treeModelRegionCICSPlex;
				rootRegionNode = this.regionRootNodeCICSPlex;
				parentRegionNode = null;

				for (int i = 0; i < rootRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)rootRegionNode.getChildAt(i);
					if (childNode.toString().equals(regionName))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(regionName))
				}// for (int i = 0

				// As in the LPAR block, a missing region node ends the method before the reload
				// and countdown stop.
				if (parentRegionNode == null) return;

				parentTmp = insertNode(treeModelRegion, parentRegionNode, MainframeTreeNode.NodeType.None, this.ConstantProgram, false);

				parentTmp = insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), false);

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(this.ConstantCICSPlex))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(ConstantCICSPlex))
				}// for (int i = 0

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(si.getCicsplex()))
					{
						parentTmp = childNode;
						break;
					}// if (childNode.toString().equals(si.getCicsplex()))
				}// for (int i = 0

				// Hangs the program under the region's CICSPlex group node, mirroring the LPAR
				// branch.
				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

				if (!si.getCicsplex().trim().isEmpty()) addToGroupTrees(this.treeModelGroupCICSPlex, this.cicsplexRootNode, MainframeTreeNode.NodeType.CICSPlex, si.getCicsplex(), regionName, programName);
			}// if (!si.getCicsplex().trim().isEmpty())

			if (!si.getUserGroup().trim().isEmpty())
			{
				treeModelRegion = this.treeModelRegionUser;
				rootRegionNode = this.regionRootNodeUser;
				parentRegionNode = null;

				for (int i = 0; i < rootRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)rootRegionNode.getChildAt(i);
					if (childNode.toString().equals(regionName))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(regionName))
				}// for (int i = 0

				// As in the LPAR block, a missing region node ends the method before the reload
				// and countdown stop.
				if (parentRegionNode == null) return;

				parentTmp = insertNode(treeModelRegion, parentRegionNode, MainframeTreeNode.NodeType.None, this.ConstantProgram, false);
				parentTmp = insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);
				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.User, si.getUserGroup(), false);

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(this.ConstantUser))
					{
						parentRegionNode = childNode;
						break;
					}// if (childNode.toString().equals(ConstantUser))
				}// for (int i = 0

				for (int i = 0; i < parentRegionNode.getChildCount(); ++i)
				{
					MainframeTreeNode childNode = (MainframeTreeNode)parentRegionNode.getChildAt(i);
					if (childNode.toString().equals(si.getUserGroup()))
					{
						parentTmp = childNode;
						break;
					}// if (childNode.toString().equals(si.getUserGroup()))
				}// for (int i = 0

				insertNode(treeModelRegion, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

				if (!si.getUserGroup().trim().isEmpty()) addToGroupTrees(this.treeModelGroupUser, this.userRootNode, MainframeTreeNode.NodeType.User, si.getUserGroup(), regionName, programName);
			}// if (!si.getUserGroup().trim().isEmpty())
		}// for (String programName : programList)

		// reload fires a structure change that collapses open nodes, so when the reply answers a
		// user expansion only the program tree is reloaded and the tree the user opened keeps its
		// state; bulk replies reload every tabbed tree.
		if (this.expandedNode == null) for (JTree tree : this.tabTreeIndex.values()) ((DefaultTreeModel)tree.getModel()).reload();
		else
		    ((DefaultTreeModel)this.treeProgram.getModel()).reload();

		// Cleared so the next reply that is not tied to an expansion reloads all tabbed trees.
		this.expandedNode = null;

		stopWaitTimer();
	}// respProgramsForRegion(byte[], String,

	/**
	 * Under the named group node adds Region label > region > program and Program label > program
	 * > region; it changes nothing if the group is not a direct child of the root. E.g. SYSA,
	 * REG1, PGM1 yields SYSA > Region > REG1 > PGM1 and SYSA > Program > PGM1 > REG1.
	 */
	private void addToGroupTrees(DefaultTreeModel treeModelGroup, MainframeTreeNode rootGroupNode, MainframeTreeNode.NodeType type, String groupName, String regionName, String programName)
	{
		MainframeTreeNode parentGroupNode = null;

		for (int i = 0; i < rootGroupNode.getChildCount(); ++i)
		{
			MainframeTreeNode childNode = (MainframeTreeNode)rootGroupNode.getChildAt(i);
			if (childNode.toString().equals(groupName))
			{
				parentGroupNode = childNode;
				break;
			}// if (childNode.toString().equals(groupName))
		}// for (int i = 0

		if (parentGroupNode == null) return;

		MainframeTreeNode parentTmp = insertNode(treeModelGroup, parentGroupNode, MainframeTreeNode.NodeType.None, this.ConstantRegion, false);
		parentTmp = insertNode(treeModelGroup, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);
		insertNode(treeModelGroup, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);

		parentTmp = insertNode(treeModelGroup, parentGroupNode, MainframeTreeNode.NodeType.None, this.ConstantProgram, false);
		parentTmp = insertNode(treeModelGroup, parentTmp, MainframeTreeNode.NodeType.Program, programName, false);
		insertNode(treeModelGroup, parentTmp, MainframeTreeNode.NodeType.Region, regionName, false);
	}// addToGroupTrees(DefaultTreeModel, MainframeTreeNode,

	/**
	 * Playback images are not shown in this panel.
	 */
	public void respPlaybackImage(AbstractCICSImageCommand pdu) {}

	/**
	 * Returns the field's current text, which can differ from the handler's stored name until
	 * storeResourceName copies it.
	 */
	public String getResourceName()
	{
		return this.txtResName.getText();
	}// getResourceName()

	public void setResourceName(String resourceName)
	{
		this.txtResName.setText(resourceName);
	}// setResourceName(String)

	/**
	 * Copies the edited resource name into the handler.
	 */
	public void storeResourceName()
	{
		this.protocolHandler.setResourceName(this.txtResName.getText());
	}// storeResourceName()

	@SuppressWarnings("unchecked")
	private int reqConnectionsForRegion(SystemInformation si)
	{
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.10", new String[] { si.getAgentSysID() }));
		return this.protocolHandler.reqConnectionsForRegion(si.getLinkID(), si.getAgentSysID());
	}// reqConnectionsForRegion(SystemInformation)

	/**
	 * Stores the list under every key that matches both the link id and the agent sys id, then
	 * checks whether any region still lacks a list; only when none does is the countdown stopped.
	 * The status summary is refreshed either way, and unlike the agent and program replies this
	 * runs with or without a countdown.
	 */
	public void respConnectionsForRegion(byte[] link, String agent, ArrayList<ConnectionList.Connections> connectionList)
	{
		boolean complete = true;
		// Uses the same lock as the request loop in respConnectedAgents while the map is read and
		// written.
		synchronized (this.connectionList)
		{
			for (SystemInformation si : this.connectionList.keySet())
			{
				if (Arrays.equals(link, si.getLinkID()) && agent.equals(si.getAgentSysID()))
				{
					this.connectionList.put(si, connectionList);
				}// if (Arrays.equals(link, si.getLinkID()) &&
			}// for (SystemInformation si :

			// Check all entries. If they are valid, we are done
			for (Object o : this.connectionList.values()) if (o == null)
			{
				complete = false;
				break;
			}// if (o == null)
		}// synchronized (connectionList)

		if (complete)
		{
			stopWaitTimer();
		}// if (complete)

		setStatusText(MessageFormat.format(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.02"), Integer.valueOf(this.protocolHandler.getConnectedAgents().size()), Short.valueOf(this.nbrLPARConnections)));
	}// respConnectionsForRegion(byte[], String,

	/**
	 * Requests one region's programs with the prefix and limit. A blank limit sends 0, and a
	 * negative or unparseable one sends INIT_MAX_NBR_PROGRAMS; e.g. "" gives 0, "-5" and "12a"
	 * give the default, "250" gives 250.
	 */
	private void reqProgramsForRegion(SystemInformation si)
	{
		setStatusText(MessageFormat.format(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.05"), si.getApplID()));

		int maxNbr = 0;

		String strNbr = this.txtMaxNbr.getText().trim();
		if (!strNbr.isEmpty())
		{
			try
			{
				maxNbr = Integer.parseInt(strNbr);
				if (maxNbr < 0) maxNbr = INIT_MAX_NBR_PROGRAMS;
			}// try {
			catch (NumberFormatException ex)
			{
				maxNbr = INIT_MAX_NBR_PROGRAMS;
			}// catch (NumberFormatException ex) {
		}// if (!strNbr.isEmpty())

		int correlationID = this.protocolHandler.reqProgramsForRegion(si.getLinkID(), si.getAgentSysID(), this.txtFilter.getText(), maxNbr);

		// start timer here
		startWaitTimer(correlationID);
	}// reqProgramsForRegion(SystemInformation)

	@SuppressWarnings("unchecked")
	private void reqProgramForAllRegions()
	{
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.09"));
		int maxNbr = 0;

		String strNbr = this.txtMaxNbr.getText().trim();
		if (!strNbr.isEmpty())
		{
			try
			{
				maxNbr = Integer.parseInt(strNbr);
				if (maxNbr < 0) maxNbr = INIT_MAX_NBR_PROGRAMS;
			}// try {
			catch (NumberFormatException ex)
			{
				maxNbr = INIT_MAX_NBR_PROGRAMS;
			}// catch (NumberFormatException ex) {
		}// if (!strNbr.isEmpty())

		int correlationID = this.protocolHandler.reqProgramsForAllRegions(this.txtFilter.getText(), maxNbr);

		startWaitTimer(correlationID);
	}// reqProgramForAllRegions()

	@SuppressWarnings("unchecked")
	public boolean reqBeginRecording()
	{
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.06"));
		this.protocolHandler.setProgramsToVirtualize(getProgramsToVirtualize());
		int correlationID = this.protocolHandler.reqRecordingOrPlaybackStartOrStopMessages(ProgramUpdate.Programs.Mode.BEGIN_RECORDING);
		startWaitTimer(correlationID);

		boolean canceled = false;
		this.recordingProgressMonitor = new CICSRecordingProgressMonitor();
		// Blocks until the dialog closes; the Timer's expiry and the begin-recording reply both
		// close it through recordingProgressMonitor, with different stopDialog arguments.
		canceled = this.recordingProgressMonitor.showDialog();
		boolean timedOut = this.recordingProgressMonitor.timedOut();
		// Cleared right after the dialog so a later reply or expiry no longer touches it.
		this.recordingProgressMonitor = null;

		if (canceled)
		{
			// On a timeout the Timer has already written the timeout message, so the cancel
			// message is shown only for a user cancel.
			if (!timedOut) setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.07"));
			stopWaitTimer();
			this.timer = null;
			this.protocolHandler.cancelTimer();
			return false;
		}// if (canceled)

		stopWaitTimer();
		setStatusText(ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Message.08"));
		this.timer = null;

		// A non-empty error map or a non-empty timeout list, either one, brings up the error
		// dialog.
		if ((this.errorList != null && this.errorList.size() != 0) || (this.timeouts != null && this.timeouts.size() != 0))
		{
			RecordingError re = new RecordingError(this.errorList, this.timeouts);
			boolean proceed = re.showDialog();

			// Proceed to record the virtualized programs
			if (proceed) return true;

			// Cancel the recording and send a message back to the agent to
			// ensure that any programs that were virtualized are not
			this.protocolHandler.cancelRecordedPrograms();

			return false;
		}// if (errorList != null && (errorList.size() != 0
		 // ||

		// Proceed to record the virtualized programs
		return true;
	}// reqBeginRecording()

	/**
	 * Dropped when no countdown runs; otherwise it stores the per-region errors and timeouts for
	 * reqBeginRecording and closes its dialog. With no recording dialog open the results are not
	 * stored.
	 */
	public void respBeginRecordingOrPlayback(HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> errorList, ArrayList<SystemInformation> timeouts)
	{
		if (this.timer == null)
		{
			return;
		}

		if (this.recordingProgressMonitor != null)
		{
			this.errorList = errorList;
			this.timeouts = timeouts;

			// This will only closed the modal dialog, not
			// the monitor. We may still be awaiting a response
			// if other regions besides this one
			this.recordingProgressMonitor.stopDialog(false, false);
		}// if (recordingProgressMonitor != null)
	}// respBeginRecordingOrPlayback(HashMap<SystemInformation,
	 // ArrayList<ProgramUpdate.Programs>>,

	public void respVirtualizedPrograms(ProgramStatus pdu) {}

	/**
	 * Used by the table's anonymous double-click listener to reach the handler's agent list.
	 */
	private CICSProtocolHandler getProtocolHandler()
	{
		return this.protocolHandler;
	}// getProtocolHandler()

	/**
	 * Copies the model's rows in model order, each into a new ArrayList of the row's cell objects,
	 * so later table edits do not change the returned lists; the cell objects themselves are
	 * shared.
	 */
	public ArrayList<ArrayList<Object>> getProgramsToVirtualize()
	{
		ArrayList<ArrayList<Object>> retList = new ArrayList<>();

		Vector<Vector> pgms = ((DefaultTableModel)this.tblToVirtualize.getModel()).getDataVector();

		for (Vector<Object> row : pgms)
		{
			ArrayList<Object> newRow = new ArrayList<>();
			for (Object col : row) newRow.add(col);
			retList.add(newRow);
		}// for (Vector<Object> row : pgms)

		return retList;
	}// getProgramsToVirtualize()

	/**
	 * Replaces the whole model with copies of the given rows under the TableColumns headers.
	 */
	public void setProgramsToVirtualize(ArrayList<ArrayList<Object>> programs)
	{
		Vector<Vector<Object>> pgms = new Vector<>();
		Vector<String> v = new Vector<>(Arrays.asList(TableColumns));

		for (ArrayList<Object> row : programs)
		{
			Vector<Object> newRow = new Vector<>();
			for (Object col : row) newRow.add(col);
			pgms.add(newRow);
		}// for (ArrayList<Object> row : programs)

		((DefaultTableModel)this.tblToVirtualize.getModel()).setDataVector(pgms, v);
	}// setProgramsToVirtualize(ArrayList<ArrayList<Object>>)

	@SuppressWarnings("unchecked")
	public void treeExpanded(TreeExpansionEvent event)
	{
		TreePath treePath = event.getPath();
		MainframeTreeNode node = (MainframeTreeNode)treePath.getLastPathComponent();

		if (!node.childrenArePrograms()) return;

		// We will only request programs once for a region node
		if (node.hasExpandedOnce()) return;

		// Marked before the request, so a reply that never arrives leaves the node marked and
		// later expansions send nothing.
		node.setExpandedOnce(true);

		this.expandedNode = node;

		// We are only interested in the regions
		String region = null;
		String group = null;
		MainframeTreeNode.NodeType groupType = MainframeTreeNode.NodeType.None;

		for (int i = 0; i < treePath.getPathCount(); ++i)
		{
			MainframeTreeNode n = (MainframeTreeNode)treePath.getPathComponent(i);

			if (n.isRegion()) region = n.toString();
			else if (n.isGroup())
			{
				group = n.toString();
				groupType = n.getNodeType();
			}// else if (n.isGroup())
		}// for (int i = 0

		// Found the region, now we must find which agent to send the request
		// to
		for (SystemInformation si : this.protocolHandler.getConnectedAgents())
		{
			// If the path held no region node, region stays null and no agent matches.
			if (!si.getApplID().equals(region)) continue;

			if ((groupType == MainframeTreeNode.NodeType.LPAR) && group.equals(si.getLpar()) && !this.expandedRegions.contains(si))
			{
				reqProgramsForRegion(si);
				break;
			}// if (groupType == MainframeTreeNode.NodeType.LPAR &&

			if ((groupType == MainframeTreeNode.NodeType.CICSPlex) && group.equals(si.getCicsplex()) && !this.expandedRegions.contains(si))
			{
				reqProgramsForRegion(si);
				break;
			}// if (groupType == MainframeTreeNode.NodeType.CICSPlex

			if ((groupType == MainframeTreeNode.NodeType.User) && group.equals(si.getUserGroup()) && !this.expandedRegions.contains(si))
			{
				reqProgramsForRegion(si);
				break;
			}// if (groupType == MainframeTreeNode.NodeType.User &&
		}// for (SystemInformation si
	}// treeExpanded(TreeExpansionEvent)

	public void treeCollapsed(TreeExpansionEvent event) {}

	/**
	 * Returns null when the handler is in OK, Initial or NoBridge state, otherwise the error text
	 * from checkValidity.
	 */
	public String isEditorValid()
	{
		return checkValidity();
	}// isEditorValid()

	/**
	 * Like checkValidity, but NoBridge also yields text, the base error followed by the bridge
	 * message.
	 */
	private String isProtocolHandlerValid()
	{
		String retString = checkValidity();
		CICSProtocolHandler.State state = this.protocolHandler.getState();
		if (state == CICSProtocolHandler.State.NoBridge)
		{
			retString = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.Base");

			retString += ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.01");
		}// if (state == CICSProtocolHandler.State.NoBridge)

		return retString;
	}// isProtocolHandlerValid()

	/**
	 * For any state other than OK, Initial or NoBridge it returns the base error text plus a part
	 * specific to the state; an error state outside the three listed cases gets the base text
	 * alone. The accepted states return null.
	 */
	private String checkValidity()
	{
		String retString = null;
		CICSProtocolHandler.State state = this.protocolHandler.getState();
		if ((state != CICSProtocolHandler.State.OK) && (state != CICSProtocolHandler.State.Initial) && (state != CICSProtocolHandler.State.NoBridge))
		{
			retString = ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.Base");

			switch (state)
			{

			case MessageHandlerJMSError:
				retString += ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.02");
				break;
			case JMSConsoleClientError:
				retString += ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.03");
				break;
			case NullMainframeEndpoints:
				retString += ModuleVSE.resources.get("Mainframe.CICSLink.Panel.Status.Error.04");
				break;
			default:
			}
		}
		return retString;
	}// checkValidity()

	/**
	 * Stops any countdown so its worker no longer updates the panel.
	 */
	public void cleanup()
	{
		stopWaitTimer();
	}// cleanup()

}// final class CICSLinkPanel extends JPanel implements TreeExpansionListener,
 // ActionListener, CICSProtocolUser
