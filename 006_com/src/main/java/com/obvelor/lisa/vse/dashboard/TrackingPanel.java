/*
 * Shows the sessions and responses that a TrackingSource has recorded for a virtual service,
 * compares the matched virtual request and response with the live ones, and can turn the tracked
 * data into updated service images saved to files. The constructor builds two CardLayout pages,
 * then starts a daemon worker that takes Command objects from a blocking queue. Each command calls
 * the source on the worker thread while holding the panel's monitor, then re-posts itself to the
 * Swing thread to update the models unless the panel has closed. Table and list selection events
 * queue fetches or fill the detail views. The update buttons run ProcessingCallback objects in
 * processing dialogs and then ask for a file name per image. closePanel empties the queue, posts
 * Shutdown and destroys the source under the same monitor.
 */
package com.obvelor.lisa.vse.dashboard;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.UpdatedSI;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.ValidationResult;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance listens to both the sessions table's selection model and the responses list;
 * valueChanged tells them apart by the event source.
 */
public final class TrackingPanel extends LisaGuiPanel implements ListSelectionListener {
	private static final Log log = LogFactory.getLog(TrackingPanel.class.getName());

	private static final String TITLE = ModuleLegacy.resources.get("vse.tracking.panel.title");
	private static final Icon TRACKING_ICON = ModuleLegacy.resources.getIcon("vseDashboard.viewEnvTrack.icon"); //$NON-NLS-1$
	/**
	 * The four status icons map a session's most severe ValidationResult in the first table
	 * column: NONE gray, MATCH green, BODY_MISMATCH yellow, NAVIGATION_MISMATCH red.
	 */
	private static final Icon GRAY_ICON = ModuleLegacy.resources.getIcon("vse.tracking.panel.gray.icon"); //$NON-NLS-1$
	private static final Icon GREEN_ICON = ModuleLegacy.resources.getIcon("vse.tracking.panel.green.icon"); //$NON-NLS-1$
	private static final Icon YELLOW_ICON = ModuleLegacy.resources.getIcon("vse.tracking.panel.yellow.icon"); //$NON-NLS-1$
	private static final Icon RED_ICON = ModuleLegacy.resources.getIcon("vse.tracking.panel.red.icon"); //$NON-NLS-1$

	/**
	 * Inserted into the match description when the tracked response is a node; SPECIFIC is used
	 * otherwise.
	 */
	@NonNls
	private static final String META = "meta"; //$NON-NLS-1$
	private static final String SPECIFIC = ModuleLegacy.resources.get("vse.tracking.panel.specific");
	
	private static final NumberFormat NUMBER_FMT = NumberFormat.getInstance();
	/**
	 * The one static formatter is shared by the sessions model and the responses renderer for
	 * created and modified timestamps; its pattern is read from resources through undoPseudoL10N.
	 */
	private static final DateFormat TS_FMT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleVSE.resources.get("autogen.vse.dashboard.TrackingPanel.str.0"))); //$NON-NLS-1$

	/**
	 * Applied as a left border on argument value labels, while RIGHT_SPACER pads name labels, so
	 * the name and value columns get 3 px of space between them.
	 */
	private static final Border LEFT_SPACER = BorderFactory.createEmptyBorder(0, 3, 0, 0);
	private static final Border RIGHT_SPACER = BorderFactory.createEmptyBorder(0, 0, 0, 3);

	private static final Border SPACER_BORDER = BorderFactory.createEmptyBorder(2, 0, 2, 0);

	/**
	 * Marks the first row of a new conversation: 2 px outer spacing, a 2 px gray line on top, then
	 * 2 px padding under it. Other rows get SPACER_BORDER, so a marked row is 4 px taller at the
	 * top.
	 */
	private static final Border LINE_BORDER = BorderFactory.createCompoundBorder(SPACER_BORDER,
	                                                                             BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.gray),
	                                                                                                                BorderFactory.createEmptyBorder(2, 0, 0, 0))); //$NON-NLS-1$

	/**
	 * Both the reported width and height of the renderer-as-icon; the drawn bar is 2 px narrower,
	 * so 6 px wide.
	 */
	private static final int VALIDATION_MARKER_SIZE = 8;

	@NonNls
	private static final String GET_SESSIONS_PAGE = "GetSessionsPage"; //$NON-NLS-1$

	@NonNls
	private static final String PRIMARY_PAGE = "PrimaryPage"; //$NON-NLS-1$

	/**
	 * Looks through the control panel for a TrackingPanel whose component name, which the
	 * constructor sets from the tab text, equals the given name. It selects and returns the first
	 * match, or returns null so the caller can open a new panel.
	 */
	public static TrackingPanel showTrackingPanel(String name) {
		IControlPanel controlPanel = master.getControlPanel();

		for (Component button : controlPanel.getComponents()) {
			if (button instanceof TrackingPanel && button.getName().equals(name)) {
				controlPanel.setSelectedComponent(button);
				return (TrackingPanel) button;
			}
		}
		return null;
	}

	/**
	 * Building the panel already starts its worker and queues the session fetch, so the data loads
	 * while the tab is being added. The tooltip is formatted from the virtual service and
	 * environment names.
	 */
	public static TrackingPanel openTrackingPanel(String vsName, String vseName, String tabText, TrackingSource source) {
		TrackingPanel trackingPanel = new TrackingPanel(tabText, source);
		String tip = ModuleLegacy.resources.get("vse.tracking.panel.tip", vsName, vseName); //$NON-NLS-1$
		master.addAppPanelTab(tabText, TRACKING_ICON, trackingPanel, tip);
		return trackingPanel;
	}

	/**
	 * Returns null when the response matched no request. Otherwise it formats a message from the
	 * request's match tolerance and the META or SPECIFIC label. Both the list tooltip and the
	 * matchType label use it.
	 */
	private static String getMatchDescription(TrackedResponse trackedResponse) {
		Request request = trackedResponse.getMatchedRequest();
		if (request == null) {
			return null;
		}
		
		return ModuleLegacy.resources.get("vse.tracking.panel.match", request.getMatchTolerance(),
		                                    trackedResponse.isNode() ? META : SPECIFIC);
	}
	
	/**
	 * Set to null by closePanel while holding the panel lock, after which worker commands and
	 * updater callbacks must no longer reach it.
	 */
	private TrackingSource source;
	private CardLayout pageManager;

	private SessionsModel sessionsModel;
	private SessionsTable sessionsTable;
	private JButton refresh;
	private JButton updateFromTable;

	/**
	 * Holds either TrackedResponse elements or a single String placeholder while a fetch is
	 * pending, so readers check the element type before casting.
	 */
	private DefaultListModel responsesModel;
	private JList responses;
	private JPanel requestPanel;
	private JButton updateFromList;
	private JLabel vseOperation;
	private ScrollableJPanel vseArguments;

	private JLabel liveOperation;
	private ScrollableJPanel liveArguments;
	private JLabel matchType;

	private DiffViewerPanel responsePanel;

	/**
	 * Unbounded LinkedBlockingQueue, so offer only fails at Integer.MAX_VALUE entries; the worker
	 * takes from it, and the Swing thread and closePanel add to it.
	 */
	private BlockingQueue<Command> commands;
	/**
	 * Set once by closePanel; the worker checks it before running a command and Command.run checks
	 * it before touching Swing state.
	 */
	private boolean closed;

	/**
	 * The steps run in order: components first, then both pages (which create the buttons and
	 * detail panels), then hiding the details and setting the buttons, and only then starting the
	 * worker and queueing the first fetch.
	 */
	private TrackingPanel(String tabText, TrackingSource source) {
		setName(tabText);

		setLayout(pageManager = new CardLayout());

		this.source = source;
		this.sessionsTable = new SessionsTable(sessionsModel = new SessionsModel());

		commands = new LinkedBlockingQueue<Command>();
		// This anonymous JList overrides the tooltip to join the match description with a mismatch
		// message for the response under the pointer.
		responses = new JList(responsesModel = new DefaultListModel()) {
			public String getToolTipText(MouseEvent event) {
				String tip = null;
				int index = locationToIndex(event.getPoint());

				if (index >= 0) {
					Rectangle bounds = getCellBounds(index, index);
					// locationToIndex returns the nearest cell even when the pointer is below the
					// last row, so the bounds check keeps tooltips off empty space.
					if (bounds.contains(event.getPoint())) {
						Object object = getModel().getElementAt(index);
						if (object instanceof TrackedResponse) {
							TrackedResponse tr = (TrackedResponse) object;
							ValidationResult vr = tr.getValidationResult();
							String message = null;
							tip = getMatchDescription(tr);

							if (vr == ValidationResult.BODY_MISMATCH) {
								message = ModuleLegacy.resources.get("vse.tracking.panel.body.mismatch");
							}
							else if (vr == ValidationResult.NAVIGATION_MISMATCH) {
								message = ModuleLegacy.resources.get("vse.tracking.panel.navigation.mismatch");
							}

							// With both a tip and a BODY_MISMATCH, the result is two HTML lines.
							// With no matched request and a NAVIGATION_MISMATCH, only the message
							// shows. A MATCH with a tip shows only the tip.
							if (tip == null) {
								tip = message;
							}
							else if (message != null) {
								tip = "<html>" + tip + "<br>" + message + ""; //$NON-NLS-1$
							}
						}
					}
				}

				return tip;
			}
		};

		vseOperation = new JLabel(" "); //$NON-NLS-1$
		vseArguments = new ScrollableJPanel(new ExpressionLayout());

		liveArguments = new ScrollableJPanel(new ExpressionLayout());
		liveOperation = new JLabel(" "); //$NON-NLS-1$

		matchType = new JLabel(" ", SwingConstants.CENTER); //$NON-NLS-1$

		responsePanel = new DiffViewerPanel(false);
		closed = false;

		// With auto-resize off, columns keep their widths and the table scrolls sideways;
		// setSessionInformation sizes them after each load.
		sessionsTable.setAutoResizeMode(BandedTable.AUTO_RESIZE_OFF);
		// Multiple selection feeds applyLiveDataUpdates, but valueChanged loads responses only
		// when exactly one row is selected.
		sessionsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sessionsTable.getSelectionModel().addListSelectionListener(this);

		// Starts as single selection; setResponseInformation widens it when any response has
		// conversation id 0.
		responses.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		responses.setCellRenderer(new ResponsesRenderer());
		responses.addListSelectionListener(this);

		vseArguments.setForceWidth(false);
		liveArguments.setForceWidth(false);

		responsePanel.setLeftTitle(ModuleLegacy.resources.get("vse.tracking.panel.vse"));
		responsePanel.setRightTitle(ModuleLegacy.resources.get("vse.tracking.panel.live"));

		matchType.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

		// Both pages must exist before setDetailsVisible and crossVerify, which use requestPanel,
		// responsePanel and the update buttons created in createPrimaryPage.
		createGetSessionsPage();
		createPrimaryPage();

		setDetailsVisible(false);
		// Nothing is selected yet, so this disables both update buttons.
		crossVerify();

		// Daemon, so it does not keep the JVM alive; it ends when it takes a Shutdown command.
		Thread worker = new Thread(new Worker(), "TrackingPanel-Worker"); //$NON-NLS-1$
		worker.setDaemon(true);
		worker.start();

		// The queue holds this command until the worker takes it; meanwhile the progress card is
		// shown.
		getSessions();
		new Thread(new NBEditorPrimer()).start();
	}

	/**
	 * The label is centered horizontally and ends 2 px above the vertical middle. The
	 * indeterminate bar sits 4 px below the label's bottom edge (label.by).
	 */
	private void createGetSessionsPage() {
		JPanel panel = new JPanel(new ExpressionLayout());
		JLabel label = new JLabel(ModuleLegacy.resources.get("vse.tracking.panel.getting.sesions"), SwingConstants.CENTER); //$NON-NLS-1$
		JProgressBar progressBar = new JProgressBar();

		progressBar.setIndeterminate(true);

		panel.add(label, "name = 'label'; place: x = (parent.w - w) / 2; y = (parent.h / 2) - h - 2"); //$NON-NLS-1$
		panel.add(progressBar, "name = 'progress'; y = label.by + 4; place: x = (parent.w - w) / 2"); //$NON-NLS-1$
		add(GET_SESSIONS_PAGE, panel);
	}

	/**
	 * Builds a horizontal split: on the left, the sessions table with the refresh and
	 * update-from-table buttons. On the right, a vertical split with the responses list and its
	 * update button above, and the request and response tabs plus the match label below.
	 */
	private void createPrimaryPage() {
		JPanel panel = new JPanel(new GridLayout(1, 1));
		JPanel reqPanel = new JPanel(new GridLayout(1, 1));
		JPanel respPanel = new JPanel(new GridLayout(1, 1));

		JPanel left = new JPanel(new BorderLayout(4, 4));
		JPanel top = new JPanel(new BorderLayout(4, 4));
		JPanel bl = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		JPanel tb = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		JPanel bottom = new JPanel(new BorderLayout(4, 4));
		JTabbedPane tabs = new JTabbedPane();

		JSplitPane sp1, sp2;

		requestPanel = new JPanel(new ExpressionLayout());

		refresh = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.tracking.panel.refresh.tip"), ModuleLegacy.resources.getIcon("vse.tracking.panel.refresh.icon"), "refrsh"); //$NON-NLS-1$
		updateFromTable = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.tracking.panel.update4table.tip"), ModuleLegacy.resources.getIcon("vse.tracking.panel.update4table.icon"), "refrsh"); //$NON-NLS-1$
		updateFromList = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.tracking.panel.update4list.tip"), ModuleLegacy.resources.getIcon("vse.tracking.panel.update4list.icon"), "refrsh"); //$NON-NLS-1$

		bl.add(refresh);
		bl.add(Box.createHorizontalStrut(4));
		bl.add(updateFromTable);
		tb.add(updateFromList);

		left.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.tracking.panel.summary")), BorderLayout.NORTH); //$NON-NLS-1$
		left.add(new JScrollPane(sessionsTable), BorderLayout.CENTER);
		left.add(bl, BorderLayout.SOUTH);

		top.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.tracking.panel.responses")), BorderLayout.NORTH); //$NON-NLS-1$
		top.add(new JScrollPane(responses), BorderLayout.CENTER);
		top.add(tb, BorderLayout.SOUTH);

		bottom.add(tabs, BorderLayout.CENTER);
		bottom.add(matchType, BorderLayout.SOUTH);

		sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);
		sp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, sp2);

		// Both update buttons run the same action; they differ only in when crossVerify enables
		// them.
		ActionListener applyHandler = new ActionListener() {
			public void actionPerformed(ActionEvent evnet) {
				applyLiveDataUpdates();
			}
		};

		// A component listener given 0.4 positions the divider between the responses list and the
		// detail tabs.
		sp2.addComponentListener(new DividerSetter(0.4));

		// The VSE column's right edge is at (parent.w - 4) / 2 and the live column starts 4 px
		// after it. For a 404 px panel the VSE column ends at 200 and the live column starts at
		// 204. The argument scroll panes stretch to the bottom, and the live side follows the VSE
		// rows.
		requestPanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.tracking.panel.vse")), "name = 'vseLabel'; place: rx = (parent.w - 4) / 2"); //$NON-NLS-1$
		requestPanel.add(vseOperation, "name = 'vseOp'; y = vseLabel.by + 1; place: rx = vseLabel.rx"); //$NON-NLS-1$
		requestPanel.add(new JScrollPane(vseArguments), "name = 'vse'; y = vseOp.by + 1; place: rx = vseLabel.rx; by = parent.by"); //$NON-NLS-1$
		requestPanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.tracking.panel.live")), "name = 'liveLabel'; x = vseLabel.rx + 4; place: rx = parent.rx"); //$NON-NLS-1$
		requestPanel.add(liveOperation, "name = 'liveOp'; x = liveLabel.x; y = vseOp.y; place: rx = parent.rx"); //$NON-NLS-1$
		requestPanel.add(new JScrollPane(liveArguments), "name = 'live'; x = vse.rx + 4; y = vse.y; by = vse.by; place: rx = parent.rx"); //$NON-NLS-1$

		reqPanel.add(requestPanel);
		respPanel.add(responsePanel);

		tabs.addTab(ModuleLegacy.resources.get("vse.tracking.panel.request"), reqPanel); //$NON-NLS-1$
		tabs.addTab(ModuleLegacy.resources.get("vse.tracking.panel.response"), respPanel); //$NON-NLS-1$
		panel.add(sp1);

		add(PRIMARY_PAGE, panel);

		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				refresh();
			}
		});

		updateFromTable.addActionListener(applyHandler);
		updateFromList.addActionListener(applyHandler);
	}

	/**
	 * Sets which update buttons are enabled. The table button is on if any selected session is
	 * named "Stateless" or has a severity other than NONE. If the list holds tracked responses
	 * with conversation id 0, both buttons need at least one selected response; otherwise the list
	 * button copies the table button. With an empty list or a placeholder, the list button stays
	 * off.
	 */
	private void crossVerify() {
		int[] rows = sessionsTable.getSelectedRows();
		boolean canUpdateFromTable = false;
		boolean canUpdateFromList = false;

		for (int index = 0; index < rows.length && !canUpdateFromTable; index++) {
			// Column -1 reaches getValueAt's default case and returns the TrackedSession itself;
			// every caller uses this to get the row's session.
			TrackedSession trackedSession = (TrackedSession) sessionsModel.getValueAt(rows[index], -1);
			canUpdateFromTable = "Stateless".equals(trackedSession.getSessionName()) || trackedSession.getMostSevereResult() != ValidationResult.NONE;
		}

		if (responsesModel.size() > 0 && responsesModel.getElementAt(0) instanceof TrackedResponse) {
			TrackedResponse tr = (TrackedResponse) responsesModel.getElementAt(0);

			if (tr.getConversationId() == 0) {
				// For example, a stateless list with no response selected disables both buttons,
				// even when the table alone would enable them.
				canUpdateFromTable = canUpdateFromList = responses.getSelectedIndices().length > 0;
			}
			else {
				canUpdateFromList = canUpdateFromTable;
			}
		}

		updateFromTable.setEnabled(canUpdateFromTable);
		updateFromList.setEnabled(canUpdateFromList);
	}

	private void setDetailsVisible(boolean state) {
		// The match label shows only when the details are visible and it has text, so an unmatched
		// response leaves no empty strip.
		matchType.setVisible(state && ! StrUtil.isEmpty(matchType.getText()));
		requestPanel.setVisible(state);
		responsePanel.setVisible(state);
	}

	/**
	 * With no row selected, the whole session list reloads behind the progress page. Otherwise
	 * only the responses of the first selected row are fetched again, with the placeholder shown
	 * meanwhile.
	 */
	private void refresh() {
		int row = sessionsTable.getSelectedRow();

		if (row < 0) {
			getSessions();
		}
		else {
			TrackedSession session = (TrackedSession) sessionsModel.getValueAt(row, -1);

			responsesModel.clear();
			responsesModel.addElement(ModuleLegacy.resources.get("vse.tracking.panel.updating"));

			if (!commands.offer(new GetResponseInformation(session))) {
				log.error("Unable to post the get response command."); //$NON-NLS-1$
			}
		}
	}

	private void getSessions() {
		// The progress card is shown at once on the Swing thread; setSessionInformation switches
		// back to the primary page when results arrive.
		pageManager.show(this, GET_SESSIONS_PAGE);

		if (!commands.offer(new GetSessionInformation())) {
			log.error("Unable to post the get sessions command."); //$NON-NLS-1$
		}
	}

	/**
	 * Runs on the Swing thread from GetSessionInformation. The model keeps the list reference, and
	 * the full data change resets the table's selection.
	 */
	void setSessionInformation(List<TrackedSession> sessionsList) {
		sessionsModel.setData(sessionsList);
		SwingMisc.autoResize(sessionsTable, true);
		pageManager.show(this, PRIMARY_PAGE);
	}

	/**
	 * Replaces the placeholder with the fetched responses. The list allows multiple selection if
	 * any response has conversation id 0, so several stateless responses can be applied at once;
	 * otherwise it allows a single selection. crossVerify then updates the buttons.
	 */
	void setResponseInformation(List<TrackedResponse> responseList) {
		int mode = ListSelectionModel.SINGLE_SELECTION;

		responsesModel.clear();

		for (TrackedResponse response : responseList) {
			responsesModel.addElement(response);
			if (response.getConversationId() == 0) {
				mode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
			}
		}

		responses.setSelectionMode(mode);
		crossVerify();
	}

	/**
	 * Details show only when exactly one entry is selected and it is a TrackedResponse. No
	 * selection, several selections or the placeholder hide them. The VSE side is blanked when
	 * there is no matched request, and the diff view is used only when a live response body
	 * exists.
	 */
	private void showDetailInformation() {
		int[] rows = responses.getSelectedIndices();
		int row = rows.length == 1 ? rows[0] : -1;

		if (row >= 0) {
			Object element = responsesModel.getElementAt(row);
			if (!(element instanceof TrackedResponse)) {
				setDetailsVisible(false);
				return;
			}
			TrackedResponse trackedResponse = (TrackedResponse) element;
			Request vseRequest = trackedResponse.getMatchedRequest();
			String vseResponse = getResponseBody(trackedResponse.getVSResponse());
			// The live request is stored as XML and turned back into a Request through Streamer on
			// each selection.
			Request liveRequest = (Request) Streamer.fromXML(trackedResponse.getLiveRequest());
			String liveResponse = getResponseBody(trackedResponse.getLiveResponse());

			if (vseRequest == null) {
				vseOperation.setText(" "); //$NON-NLS-1$
				vseArguments.removeAll();
				vseArguments.revalidate();
				vseArguments.repaint();
				matchType.setText(null);
			}
			else {
				// For example, transaction id 17 and operation getUser give "[17] getUser".
				String txnId = "[" + trackedResponse.getTransactionId() + "] "; //$NON-NLS-1$
				vseOperation.setText(txnId + vseRequest.getOperation());
				matchType.setText(getMatchDescription(trackedResponse));
				showArguments(vseArguments, vseRequest.getArguments());
			}

			responsePanel.setLeftText(vseResponse);

			liveOperation.setText(liveRequest.getOperation());
			showArguments(liveArguments, liveRequest.getArguments());

			responsePanel.setRightText(liveResponse);
			// Without a live response there is nothing to diff, so the diff mode is turned off.
			responsePanel.showDiffView(! StrUtil.isEmpty(trackedResponse.getLiveResponse()));
		}

		setDetailsVisible(row >= 0);
	}

	/**
	 * Rebuilds the panel with one name label and one value label per parameter, striped by row
	 * index. The first name label takes the widest width of all 'arg.*' labels. Later names copy
	 * arg1's width and sit below the previous name. For loop 2, the name is arg3 with w = arg1.w
	 * and y = arg2.by, and value3 starts at arg3.rx + 1 on the same row.
	 */
	private void showArguments(JPanel panel, ParameterList arguments) {
		panel.removeAll();

		for (int loop = 0; loop < arguments.size(); loop++) {
			int num = loop+1;
			Parameter argument = arguments.get(loop);
			JLabel name = new JLabel(argument.getKey());
			JLabel value = new JLabel(argument.getValue());
			String value1 = "arg1.w; y = arg" + loop + ".by"; //$NON-NLS-1$
			String valueName= loop == 0 ? "max('arg.*', 'w')" : value1; //$NON-NLS-1$
			String nameConstraint = "name = 'arg" + num + "'; w = " + valueName; //$NON-NLS-1$
			String valueConstraint = "name = 'value" + num + "'; x = arg" + num + ".rx + 1; y = arg" + num + ".y; place: rx = parent.rx"; //$NON-NLS-1$

			name.setOpaque(true);
			name.setBackground(StripedListRenderer.getBackground("List", loop)); //$NON-NLS-1$
			name.setBorder(RIGHT_SPACER);
			value.setOpaque(true);
			value.setBackground(StripedListRenderer.getBackground("List", loop)); //$NON-NLS-1$
			value.setBorder(LEFT_SPACER);
			panel.add(name, nameConstraint);
			panel.add(value, valueConstraint);
		}

		// After removeAll and add, the panel must be revalidated so ExpressionLayout lays it out
		// again, and repainted so removed rows disappear.
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Returns null for an empty or null string; otherwise it turns the stored XML into a
	 * TransientResponse through Streamer and returns its body text.
	 */
	private String getResponseBody(String txt) {
		if (StrUtil.isEmpty(txt)) {
			return null;
		}
		else {
			TransientResponse response = (TransientResponse) Streamer.fromXML(txt);
			return response.getBodyText();
		}
	}

	
	
	/*
	 * The following methods handle the necessary LisaGuiPanel items.
	 */
	
	public String getAppName() {
		return TITLE;
	}

	
	public String getContextHelpPage() {
    	return ModuleLegacy.resources.get("gui.help.vse.tracking.panel.page");
	}

	/*
	 * Sets up the File menu items for this panel.
	 */
	public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
    	// The Close item's text is formatted with this panel's name, which is its tab text, and
    	// the item calls closePanel(false). Open, Save and Save As are disabled because the panel
    	// has nothing to save.
    	String text = ModuleLegacy.resources.get("vse.tracking.panel.close");
        
    	open.setEnabled(false);
        save.setEnabled(false);
        saveAs.setEnabled(false);
        close.setText(MessageFormat.format(text, new Object[] {this.getName()}));
        close.setEnabled(true);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	closePanel(false);
            }
        });
        closeAll.setEnabled(true);
	}

	/*
	 * Return true if this panel has been changed by the user.
	 */
	public boolean hasChanged() {
		return false;
	}

	public boolean isRegistryDependent() {
		return true;
	}

	/*
	 * Stops the worker, destroys the tracking source and releases this panel.
	 */
	public boolean closePanel(boolean mustClose) {
		// The closed flag makes repeated calls do nothing. The method returns true whatever
		// mustClose is.
		if (!closed) {
			closed = true;
			// Pending commands are dropped so that Shutdown is the next command the worker takes,
			// instead of waiting behind queued fetches.
			commands.clear();

			if (!commands.offer(new Shutdown())) {
				log.error("Unable to post the shutdown command.  This is bad."); //$NON-NLS-1$
			}

			// The worker holds this same monitor while a command executes, so destroying the
			// source waits for any running source call to finish.
			synchronized (this) {
				try {
					source.destroy();
				}
				catch (Throwable th) {
					// The failure is logged and not rethrown, so the fields are still cleared and
					// the panel still closes.
					log.error("An error occurred destroying our tracking source.", th); //$NON-NLS-1$
				}

				// Both fields are cleared after the worker is told to stop and any running command has
				// finished. A selection event arriving later will then see null.
				source = null;
				sessionsTable = null;
			}
			
			destroy();
		}

		return true;
	}

	
	/**
	 * Intermediate adjusting events are ignored. When exactly one table row is selected, the
	 * responses list shows the placeholder and a fetch is queued; any other table selection just
	 * empties the list. A list selection refreshes the details, and both paths recompute the
	 * buttons.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting()) {
			if (sessionsTable.getSelectionModel().equals(event.getSource())) {
				int[] rows = sessionsTable.getSelectedRows();
				TrackedSession session = rows.length == 1 ? (TrackedSession) sessionsModel.getValueAt(rows[0], -1) : null;

				responsesModel.clear();
				setDetailsVisible(false);

				if (session != null) {
					responsesModel.addElement(ModuleLegacy.resources.get("vse.tracking.panel.updating"));

					if (!commands.offer(new GetResponseInformation(session))) {
						log.error("Unable to post the get response command."); //$NON-NLS-1$
					}
				}
			}
			else if (responses.equals(event.getSource())) {
				showDetailInformation();
			}

			crossVerify();
		}
	}

	/**
	 * Keeps only selected sessions that are named Stateless or have a severity other than NONE. If
	 * exactly one session qualifies and it is stateless, its selected responses are applied.
	 * Otherwise all qualifying sessions are applied together. For example, selecting Stateless and
	 * a MATCH session gives two sessions, which go to updateFromSessionData. Any Throwable is
	 * shown through errorMsg.
	 */
	private void applyLiveDataUpdates() {
		int[] rows = sessionsTable.getSelectedRows();

		if (rows.length > 0) {
			List<TrackedSession> sessions = new LinkedList<TrackedSession>();
			boolean hasStateless = false;

			for (int row : rows) {
				TrackedSession session = (TrackedSession) sessionsModel.getValueAt(row, -1);
				boolean thisIsStateless = "Stateless".equals(session.getSessionName()); //$NON-NLS-1$

				if (thisIsStateless || session.getMostSevereResult() != ValidationResult.NONE) {
					if (thisIsStateless) {
						hasStateless = true;
					}

					sessions.add(session);
				}
			}

			try {
				boolean updated;

				if (sessions.size() == 1 && hasStateless) {
					updated = updateFromSelectedStatelessData(sessions.get(0));
				}
				else {
					updated = updateFromSessionData(sessions);
				}

				// The info message appears only when at least one image was saved; cancelled saves
				// stay silent.
				if (updated) {
					infoMsg(this, TITLE, ModuleLegacy.resources.get("vse.tracking.panel.si.saved"));
				}

				crossVerify();
			}
			catch (Throwable th) {
				errorMsg(this, TITLE, ModuleVSE.resources.get("autogen.vse.dashboard.TrackingPanel.str.9"), th); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The source computes the updated images inside a processing dialog. Each image then gets its
	 * own file prompt and save, and the method returns true if any file name was chosen.
	 */
	private boolean updateFromSessionData(List<TrackedSession> sessions) throws Throwable {
		SessionUpdater updater = new SessionUpdater(sessions);
		int updated = 0;

		doProcessingDialog(TITLE, this, ModuleLegacy.resources.get("vse.tracking.panel.applying.updates"), updater, false);

		List<UpdatedSI> updatedSIs = updater.getUpdatedSIs();

		for (UpdatedSI updatedSI : updatedSIs) {
			if (saveUpdatedSI(updatedSI)) {
				updated++;
			}
		}

		return updated > 0;
	}

	/**
	 * Collects the ids of the selected responses and casts each selected element to
	 * TrackedResponse. With no selection it returns false without calling the source; a null image
	 * from the source also gives false.
	 */
	private boolean updateFromSelectedStatelessData(TrackedSession stateless) throws Throwable {
		int[] rows = responses.getSelectedIndices();
		List<Long> responseIds = new LinkedList<Long>();

		for (int row : rows) {
			TrackedResponse trackedResponse = (TrackedResponse) responsesModel.getElementAt(row);
			responseIds.add(trackedResponse.getId());
		}

		if (responseIds.size() > 0) {
			StatelessUpdater updater = new StatelessUpdater(stateless, responseIds);

			doProcessingDialog(TITLE, this, ModuleLegacy.resources.get("vse.tracking.panel.applying.updates"), updater, false);

			UpdatedSI updatedSI = updater.getUpdatedSI();

			if (updatedSI != null) {
				return saveUpdatedSI(updatedSI);
			}
		}

		return false;
	}

	/**
	 * Asks for a file name, seeded from the image's asset name. A null result skips writing.
	 * Otherwise the image is written inside a processing dialog. The result reports whether a name
	 * was chosen.
	 */
	private boolean saveUpdatedSI(UpdatedSI updatedSI) throws Throwable {
		String fileName = ServiceImageEditor.fileSave(deriveUpdatedSIName(updatedSI.getName()));

		if (fileName != null) {
			SISaver saver = new SISaver(updatedSI, fileName);

			doProcessingDialog(TITLE, this, ModuleLegacy.resources.get("vse.tracking.panel.saving.si"), saver, false);
		}

		return fileName != null;
	}

	/**
	 * With no current project, the suggested name is the text after the last '/': "a/b/img" gives
	 * "img", and a name with no slash is kept whole because lastIndexOf returns -1 and adding 1
	 * gives 0. With a project, ModelArchiveUtils builds the name from the project's absolute path.
	 */
	private String deriveUpdatedSIName(String assetName) {
		Project project = LisaFrame.getLisaMainPanel().getCurrentProject();

		if (project == null) {
			int p = assetName.lastIndexOf('/') + 1;
			return assetName.substring(p);
		}
		else {
			String projectRoot = project.getAbsoluteProjectPath();
			return ModelArchiveUtils.asFileName(projectRoot, assetName);
		}
	}

	/**
	 * Sets alignment and icons per cell. Model columns 1 to 3 (created, modified, transaction
	 * count) are right aligned and the rest left aligned. Model column 0 gets the severity icon.
	 */
	private static final class SessionsTable extends BandedTable {
		SessionsTable(SessionsModel model) {
			super(model);
		}

		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component component = super.prepareRenderer(renderer, row, column);
			int mColumn = convertColumnIndexToModel(column);

			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;

				if (mColumn > 0 && mColumn < 4) {
					label.setHorizontalAlignment(SwingConstants.RIGHT);
				}
				else {
					label.setHorizontalAlignment(SwingConstants.LEFT);
				}

				// Renderer components are reused for every cell, so the icon is cleared first so
				// it does not carry over to other columns.
				label.setIcon(null);

				if (mColumn == 0) {
					TrackedSession session = (TrackedSession) getModel().getValueAt(row, -1);

					switch (session.getMostSevereResult()) {
					case NONE :
						label.setIcon(GRAY_ICON);
						break;
					case MATCH :
						label.setIcon(GREEN_ICON);
						break;
					case BODY_MISMATCH :
						label.setIcon(YELLOW_ICON);
						break;
					case NAVIGATION_MISMATCH :
						label.setIcon(RED_ICON);
						break;
					}
				}
			}

			return component;
		}
	}

	/**
	 * SESSIONS_NAMES and SESSIONS_TYPES are parallel arrays indexed by model column. They must
	 * stay the same length and order as the cases in SessionsModel.getValueAt.
	 */
	private static final String[] SESSIONS_NAMES = {
	        ModuleLegacy.resources.get("vse.tracking.panel.sessions.id"), ModuleLegacy.resources.get("vse.tracking.panel.sessions.created"), ModuleLegacy.resources.get("vse.tracking.panel.sessions.modified"), ModuleLegacy.resources.get("vse.tracking.panel.sessions.txn.count"), ModuleLegacy.resources.get("vse.tracking.panel.sessions.client.id"), ModuleLegacy.resources.get("vse.tracking.panel.sessions.last.request")
	}; //$NON-NLS-1$
	private static final Class[] SESSIONS_TYPES = {TrackedSession.class, String.class, String.class, Long.class, String.class, String.class}; //$NON-NLS-1$

	/**
	 * Keeps the list it is given, not a copy. Before the first load the list is null and the table
	 * shows zero rows.
	 */
	private static final class SessionsModel extends AbstractTableModel {
		private List<TrackedSession> sessions;

		SessionsModel() {
			sessions = null;
		}

		void setData(List<TrackedSession> sessions) {
			this.sessions = sessions;
			fireTableDataChanged();
		}

		public int getRowCount() {
			return sessions == null ? 0 : sessions.size();
		}

		public int getColumnCount() {
			return SESSIONS_NAMES.length;
		}

		public String getColumnName(int column) {
			return SESSIONS_NAMES[column];
		}

		public Class<?> getColumnClass(int column) {
			return SESSIONS_TYPES[column];
		}

		/**
		 * Dates are formatted with TS_FMT or returned as null when missing, and the count is boxed
		 * as a Long. Any other column, such as the -1 callers use, returns the TrackedSession
		 * itself.
		 */
		public Object getValueAt(int row, int column) {
			TrackedSession session = sessions.get(row);
			switch (column) {
			case 0 :
				return session.getSessionName();
			case 1 :
				return session.getCreated() == null ? null : TS_FMT.format(session.getCreated());
			case 2 :
				return session.getLastModified() == null ? null : TS_FMT.format(session.getLastModified());
			case 3 :
				return new Long(session.getTransactionCount());
			case 4 :
				return session.getClientId();
			case 5 :
				return session.getLastRequest();
			default :
				return session;
			}
		}
	}

	/**
	 * One instance is both the list renderer and its own Icon. validationResult is set while each
	 * cell is configured, and the cell is painted right after that, so paintIcon reads the result
	 * for the cell being painted.
	 */
	private static final class ResponsesRenderer extends StripedListRenderer implements Icon {
		private ValidationResult validationResult;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
			// Placeholder strings are shown as they are; other values that are not TrackedResponse
			// get null text.
			String text = value instanceof String ? (String) value : null;

			if (value instanceof TrackedResponse) {
				TrackedResponse trackedResponse = (TrackedResponse) value;
				Request request = (Request) Streamer.fromXML(trackedResponse.getLiveRequest());
				String ts = TS_FMT.format(trackedResponse.getCreated());
				text = request.getHTMLString(false);

				// The request's HTML text holds a two-character "{}" marker. It is replaced by the
				// bracketed creation timestamp and a space; if there is no marker, the text is
				// unchanged.
				int p = text.indexOf("{}"); //$NON-NLS-1$

				validationResult = trackedResponse.getValidationResult();

				if (p >= 0) {
					text = text.substring(0, p) + "[" + ts + "] " + text.substring(p + 2); //$NON-NLS-1$
				}
			}
			else {
				validationResult = null;
			}

			Component result = super.getListCellRendererComponent(list, text, index, selected, focused);

			// The icon is installed only when validationResult is non-null, so paintIcon's switch
			// never sees null.
			setIcon(validationResult == null ? null : this);

			if (changedConversations(list, index)) {
				setBorder(LINE_BORDER);
			}
			else {
				setBorder(SPACER_BORDER);
			}

			return result;
		}

		/**
		 * Returns true when this row's conversation id differs from the nearest earlier row that
		 * has one. With ids 4, 4, 7, only the third row gets the line. The first row, and rows
		 * preceded only by non-response entries, return false.
		 */
		private boolean changedConversations(JList list, int index) {
			Long id1 = null;
			Long id2 = getConversationId(list, index);

			if (id2 == null) {
				return false;
			}

			for (int loop = index - 1; loop >= 0 && id1 == null; loop--) {
				id1 = getConversationId(list, loop);
			}

			return id1 == null ? false : !id1.equals(id2);
		}

		private Long getConversationId(JList list, int index) {
			Object object = list.getModel().getElementAt(index);

			if (object instanceof TrackedResponse) {
				return ((TrackedResponse) object).getConversationId();
			}

			return null;
		}

		public int getIconWidth() {
			return VALIDATION_MARKER_SIZE;
		}

		public int getIconHeight() {
			return VALIDATION_MARKER_SIZE;
		}

		/**
		 * Fills a vertical bar 2 px right of x and 3 px from the top, 6 px wide and 6 px shorter
		 * than the row; a 20 px row gets a 6 by 14 bar. NONE has no color, so nothing is painted.
		 */
		public void paintIcon(Component component, Graphics g, int x, int y) {
			Color color = null;

			switch (validationResult) {
			case MATCH :
				color = Color.green;
				break;
			case BODY_MISMATCH :
				color = Color.yellow;
				break;
			case NAVIGATION_MISMATCH :
				color = Color.red;
				break;
			}

			if (color != null) {
				// The previous color is put back afterwards, because the same Graphics goes on to
				// paint the label text.
				Color hold = g.getColor();
				int w = getIconWidth() - 2;
				int h = component.getHeight() - 6;

				g.setColor(color);
				g.fillRect(x + 2, 3, w, h);
				g.setColor(hold);
			}
		}
	}

	/**
	 * Each command runs in two phases. execute runs doThreadWork on the worker thread; if that
	 * returns true, the command is posted to the Swing thread, where run calls doSwingWork. The
	 * base class does nothing in either phase, which is what Shutdown relies on.
	 */
	private class Command implements Runnable {
		protected Command() {
		}

		final void execute() throws Exception {
			if (doThreadWork()) {
				SwingUtilities.invokeLater(this);
			}
		}

		public final void run() {
			// Results that arrive after closePanel are dropped, because by then the source and
			// sessions table have been cleared.
			if (!closed) {
				doSwingWork();
			}
		}

		protected boolean doThreadWork() throws Exception {
			return false;
		}

		protected void doSwingWork() {
		}
	}

	/**
	 * Started on its own non-daemon thread from the constructor.
	 */
	private final class NBEditorPrimer implements Runnable {
		public void run() {
			// Creates an XML editor in the background so its classes are loaded ahead of use.
			new NetBeansEditorPanel(EditorType.XML);
		}
	}

	/**
	 * Fetches the session list on the worker thread, then hands it to setSessionInformation on the
	 * Swing thread.
	 */
	private final class GetSessionInformation extends Command {
		private List<TrackedSession> sessionList;

		GetSessionInformation() {
		}

		protected boolean doThreadWork() throws Exception {
			sessionList = source.getSessionInformation();
			return true;
		}

		protected void doSwingWork() {
			setSessionInformation(sessionList);
		}
	}

	/**
	 * Fetches the session's responses on the worker thread and shows them through
	 * setResponseInformation on the Swing thread.
	 */
	private final class GetResponseInformation extends Command {
		private TrackedSession session;
		private List<TrackedResponse> responseList;

		GetResponseInformation(TrackedSession session) {
			this.session = session;
		}

		protected boolean doThreadWork() throws Exception {
			responseList = source.getResponseInformation(session);

			// When the first response has a positive conversation id, every response after the
			// first NAVIGATION_MISMATCH is marked NAVIGATION_MISMATCH and loses its matching info.
			// For example, MATCH, NAV, MATCH, BODY becomes MATCH, NAV, NAV, NAV, and the first NAV
			// keeps its match info.
			if (responseList.size() > 0 && responseList.get(0).getConversationId() > 0) {
				boolean foundNavError = false;

				for (TrackedResponse trackedResponse : responseList) {
					if (foundNavError) {
						trackedResponse.setValidationResult(ValidationResult.NAVIGATION_MISMATCH);
						trackedResponse.clearMatchingInfo();
					}
					else {
						foundNavError = trackedResponse.getValidationResult() == ValidationResult.NAVIGATION_MISMATCH;
					}
				}
			}

			return true;
		}

		protected void doSwingWork() {
			setResponseInformation(responseList);
		}
	}

	/**
	 * Carries no work; the worker recognises it by its type and leaves its loop.
	 */
	private final class Shutdown extends Command {
		private Shutdown() {
			super();
		}
	}

	/**
	 * Blocks on the queue and treats an interruption like Shutdown. Other commands run while
	 * holding the panel monitor and only while the panel is open. Any Throwable is shown through
	 * errorMsg, with the command in the message, and the loop goes on.
	 */
	private final class Worker implements Runnable {
		public void run() {
			boolean running = true;

			while (running) {
				Command command = null;

				try {
					command = commands.take();
				}
				catch (InterruptedException ie) {
					command = new Shutdown();
				}

				try {
					if (command instanceof Shutdown) {
						running = false;
					}
					else {
						synchronized (TrackingPanel.this) {
							if (!closed) {
								command.execute();
							}
						}
					}
				}
				catch (Throwable th) {
					errorMsg(TrackingPanel.this, TITLE, ModuleVSE.resources.get("autogen.vse.dashboard.TrackingPanel.Worker.str.0", command), th); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Run by the processing dialog, which stores the images built from the sessions for
	 * updateFromSessionData to read once the dialog returns; the list is null until the callback
	 * has run.
	 */
	private final class SessionUpdater implements ProcessingCallback {
		private List<TrackedSession> sessions;
		private List<UpdatedSI> updatedSIs;

		SessionUpdater(List<TrackedSession> sessions) {
			this.sessions = sessions;
			updatedSIs = null;
		}

		public void doCallback(Object object) throws Throwable {
			updatedSIs = source.applyTrackedSessionData(sessions);
		}

		List<UpdatedSI> getUpdatedSIs() {
			return updatedSIs;
		}
	}

	/**
	 * Applies only the chosen stateless responses through the source; the resulting image stays
	 * null until the callback runs.
	 */
	private final class StatelessUpdater implements ProcessingCallback {
		private TrackedSession stateless;
		private List<Long> responseIds;
		private UpdatedSI updatedSI;

		StatelessUpdater(TrackedSession stateless, List<Long> responseIds) {
			this.stateless = stateless;
			this.responseIds = responseIds;
			updatedSI = null;
		}

		public void doCallback(Object object) throws Throwable {
			updatedSI = source.applyTrackedStatelessData(stateless, responseIds);
		}

		UpdatedSI getUpdatedSI() {
			return updatedSI;
		}
	}

	/**
	 * Writes the updated service image as XML to the chosen file, inside the saving dialog.
	 */
	private final class SISaver implements ProcessingCallback {
		private UpdatedSI updatedSI;
		private String fileName;

		SISaver(UpdatedSI updatedSI, String fileName) {
			this.updatedSI = updatedSI;
			this.fileName = fileName;
		}

		public void doCallback(Object object) throws Throwable {
			ServiceImageContext.writeXML(fileName, updatedSI.getServiceImage());
		}
	}
}
