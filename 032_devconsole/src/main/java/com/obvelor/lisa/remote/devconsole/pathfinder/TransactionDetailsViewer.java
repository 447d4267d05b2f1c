/*
 * Shows one transaction frame or profiler sampling frame as a set of tabs. A rebuild empties the
 * tabbed pane and then fills a Details tab with the agent and thread, timing, method signature,
 * target object, arguments, result and an XML state tree. For transaction frames it next adds one
 * to three payload tabs chosen by the frame's category, and it ends with a Debug tab of raw frame
 * fields. The tables, tree and payload viewers are made once in the constructor and reused, and
 * each rebuild clears their columns before adding new values. Many cells carry listeners that
 * switch the main console to the overview, threads or classes view and select the matching agent,
 * thread, class or method.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.HyperTable;
import com.obvelor.lisa.remote.devconsole.ui.XMLTree;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * After a transaction rebuild the tab order is fixed: Details at index 0, payload tabs from index
 * 1, and Debug last. The index-based setTabComponentAt calls in the rebuild methods depend on this
 * order.
 */
public class TransactionDetailsViewer extends JTabbedPane {

	private static final Icon INSPECT_ICON = AgentConsole.getIcon("bsearch.gif");
	private static final Icon XML_ICON = AgentConsole.getIcon("extension.png");
	private static final Icon TREE_ICON = AgentConsole.getIcon("tree.png");
	private static final Icon NODE_ICON = AgentConsole.getIcon("parameter.png");
	
	/**
	 * Pattern gives day, abbreviated month, four-digit year and time down to milliseconds; it is
	 * used for the Timing row of transaction frames.
	 */
	private final DateFormat s_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
	private AgentClient m_client;
	private AgentConsole m_mainConsole;
	private HyperTable m_transactionDetails;
	private HyperTable m_debugDetails;
	private XMLTree m_stateTree;
	private JScrollPane m_tabDetails, m_tabDebug;
	/**
	 * Three viewers are kept for the life of the component, one each for the request, the outgoing
	 * request and the response, so each rebuild reuses them instead of creating new ones.
	 */
	private TransactionDataViewer m_requestViewer;
	private TransactionDataViewer m_request2Viewer;
	private TransactionDataViewer m_responseViewer;
	/**
	 * m_boldFont keeps the console font's family but is fixed at bold 12 point; it is used for tab
	 * titles and for branch nodes of the state tree.
	 */
	private Font m_font, m_boldFont;

	public TransactionDetailsViewer() {
		m_client = AgentClient.getInstance();
		m_mainConsole = AgentConsole.getInstance();
		m_requestViewer = new TransactionDataViewer(m_mainConsole);
		m_request2Viewer = new TransactionDataViewer(m_mainConsole);
		m_responseViewer = new TransactionDataViewer(m_mainConsole);
		m_font = m_mainConsole.getFont();
		// The console font is read once here, so later font changes in the console do not reach
		// this viewer.
		m_boldFont = new Font(m_font.getName(), Font.BOLD, 12);

		// The column names passed here are the keys that every later clear and add call uses to
		// address a row of the table.
		m_transactionDetails = new HyperTable(new String[]{"Location", "Timing", "Call", "Object", "Args", "Result", "State"}, true);
		m_debugDetails = new HyperTable(new String[]{"FID", "PID", "TID", "SID", "CAT", "SPEC", "FLAGS", "CX", "SRC", "TARGET", "SIZE", "BAG", "TAGS"}, true);
		m_stateTree = new XMLTree();
		// The custom renderer shows leaf and branch nodes of the state XML in different fonts.
		m_stateTree.setCellRenderer(new XMLStateRenderer());

		// A zero minimum size lets an enclosing layout shrink the viewer completely instead of
		// stopping at the preferred size of its tables.
		setMinimumSize(new Dimension(0, 0));
		
		// These client properties turn off tab animation and uniform tab widths for the look and
		// feel that reads them.
		putClientProperty("sexydock.tabbedPane.animationFactor", 0d);
		putClientProperty("sexydock.tabbedPane.useUniformWidth", false);
                
		JScrollPane transactionDetailsPane = new JScrollPane(m_transactionDetails);
		transactionDetailsPane.setMinimumSize(new Dimension(0, 0));
		transactionDetailsPane.getViewport().setBackground(Color.WHITE);
		
		JPanel rawDetails = new JPanel();

		JPanel detailsAndState = new JPanel(new BorderLayout());
		// The table sits at the top and the state tree takes the remaining space, so the XML state
		// appears directly below the State row.
		detailsAndState.add(m_transactionDetails, BorderLayout.NORTH);
		detailsAndState.add(m_stateTree, BorderLayout.CENTER);
		
		// A CardLayout shows the first card added, so the "details" card is visible unless another
		// card is selected.
		JPanel rawOrProcessed = new JPanel(new CardLayout());
		rawOrProcessed.add(detailsAndState, "details");
		rawOrProcessed.add(rawDetails, "raw");
		m_tabDetails = new JScrollPane(rawOrProcessed);
		m_tabDetails.getViewport().setBackground(Color.WHITE);
		m_tabDetails.setBorder(null);
		
		m_tabDebug = new JScrollPane(m_debugDetails);
		m_tabDebug.getViewport().setBackground(Color.WHITE);
		m_tabDebug.setBorder(null);
		
		// When running as an applet the pane is painted opaque white so it matches the white
		// viewports of the scroll panes.
		if(AgentConsole.isApplet()) {
			setOpaque(true);
			setBackground(Color.white);
		}
	}
	
	/**
	 * Removes only the tabs. The tables, tree and viewers keep their contents until the next
	 * rebuild clears them.
	 */
	public void clear() {
		removeAll();
	}
	
	public void rebuild(TransactionFrame frame) {
		// The selected index is taken before removeAll so the user stays on the same tab position
		// across frames.
		int sel = getSelectedIndex();

		removeAll();
		
		// The order matters: Details must be index 0 and the payload tabs must follow at 1 and up,
		// because those methods set tab components at fixed indices.
		rebuildDetails(frame);
		rebuildPayloads(frame);
		rebuildDebug(frame);
		
		// If the old selection no longer exists, the pane keeps the tab Swing selects on adding.
		// For example, index 4 chosen in a five-tab layout is dropped when the new frame yields
		// only Details, Stack and Debug.
		if(sel == -1) sel = 0;
		if(sel < getTabCount()) setSelectedIndex(sel);
	}

	/**
	 * Builds only the Details tab for a sampling frame, so index 0 is always valid to select.
	 */
	public void rebuild(IAgentInfo info, SamplingFrame frame) {
		removeAll();

		rebuildDetails(info, frame);
		
		setSelectedIndex(0);
	}

	private void rebuildDetails(TransactionFrame frame) {
		// The persisted agent record is tried first, and any SQLException is swallowed so the code
		// falls back to asking the live agent. If both lookups give null, the Location text shows
		// the raw agent GUID.
		IAgentInfo info = null;
		try{
			info = m_client.getPersistedAgentInfo(frame.getAgentGuid());
		}catch(SQLException e){
			//ignore
		}
		if(info == null){
			info = m_client.getRemoteAgentInfo(frame.getAgentGuid());
		}
		String[] sig = SignatureUtils.vmToJava(frame.getSignature());
		
		m_transactionDetails.clear("Location");
		// The display text and the link target differ: the text uses the agent name and host,
		// while the link carries the GUID used for selection.
		String agentText = (info != null) ? "<Agent: " + info.getName() + "><Host: " + info.getMachine() + ">" : "<Agent: " + frame.getAgentGuid() + ">";
		m_transactionDetails.add("Location", agentText, String.valueOf(frame.getAgentGuid()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_mainConsole.setSelectedAgent(frame.getAgentGuid());
				m_mainConsole.selectConsole(m_mainConsole.getOverviewConsole());
			}
		});
		
		// Two forms are cut from the thread name. gtn runs up to the last ']' and ftn runs from
		// the second character up to the first ','. For "[worker-1,5,grp]" this gives gtn
		// "[worker-1,5,grp]" and ftn "worker-1", and ftn is what the threads console is asked to
		// select.
		String tn = (frame.getThreadName() != null) ? frame.getThreadName() : "";
		int k = tn.lastIndexOf(']');
		int l = tn.indexOf(',');

		final String gtn = (k > -1) ? tn.substring(0, k + 1) : tn;
		final String ftn = (l > -1) ? tn.substring(1, l) : tn;
		m_transactionDetails.add("Location", "<Thread: " + gtn + ">", String.valueOf(frame.getAgentGuid()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_mainConsole.setSelectedAgent(frame.getAgentGuid());			
				m_mainConsole.selectConsole(m_mainConsole.getThreadsConsole());
				m_mainConsole.getThreadsConsole().selectThread(ftn);
			}
		});

		m_transactionDetails.clear("Timing");
		// Durations are divided by 1,000,000 to give the milliseconds shown, with integer
		// truncation, so 2,750,000 shows as 2 ms.
		m_transactionDetails.add("Timing",
				"<Time: " + s_df.format(new Date(frame.getTime())) + "><Wall Clock Duration: " + Long.toString(frame.getClockDuration() / 1000000) + " ms>" +
				"<CPU Duration: " + Long.toString(frame.getCpuDuration() / 1000000) + " ms>");

		m_transactionDetails.clear("Call");
		// The annotation markers come first, then visibility, then static, each followed by a
		// space only if something has been written so far. A public static method marked remote
		// becomes "[@Remote] public static ".
		String modifiers = "";
		if(frame.isAnnotatedRemote()) modifiers = "[@Remote]";
		if(frame.isImplementor()) modifiers += "[@Implements]";

		if(modifiers.length() > 0) modifiers += " ";
		if(frame.isPublic()) modifiers += "public";
		if(frame.isPrivate()) modifiers += "private";
		if(frame.isProtected()) modifiers += "protected";
		if(modifiers.length() > 0) modifiers += " ";
		if(frame.isStatic()) modifiers += "static";
		if(modifiers.length() > 0) modifiers += " ";
		
		m_transactionDetails.add("Call", modifiers + " ");
		
		// The "[]" suffixes are stripped, so the link for an array type points at its element
		// class. Primitive types and void get plain text instead of a link into the classes
		// console.
		final String retType = sig[1].replaceAll("\\[\\]", "").trim();
		if(SignatureUtils.isPrimitiveName(retType)) {
			m_transactionDetails.add("Call", sig[1]);
		}else {
			m_transactionDetails.add("Call", sig[1], retType, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_mainConsole.setSelectedAgent(frame.getAgentGuid());
					m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
					m_mainConsole.getClassesConsole().selectPackageNode(retType);
				}					
			});
		}
		
		m_transactionDetails.add("Call", frame.getClassName() + "." + frame.getMethod(), frame.getClassName() + "." + frame.getMethod(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_mainConsole.setSelectedAgent(frame.getAgentGuid());				
				m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
				m_mainConsole.getClassesConsole().selectPackageNode(frame.getClassName());
				m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(frame.getClassName(), frame.getMethod(), frame.getSignature()));
			}					
		});

		// Splitting an empty argument list still yields one empty element, so a single entry is
		// added between the parentheses.
		String[] args = sig[0].split(",");
		m_transactionDetails.add("Call", "(");
		for(int i = 0; i < args.length; i++) {
			// As with the return type, the "[]" suffixes are stripped for the link target while
			// the original text, brackets included, stays visible.
			final String argType = args[i].replaceAll("\\[\\]", "").trim();
			if(SignatureUtils.isPrimitiveName(argType)) {
				m_transactionDetails.add("Call", args[i]);
			}else {
				m_transactionDetails.add("Call", args[i], argType, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_mainConsole.setSelectedAgent(frame.getAgentGuid());
						m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
						m_mainConsole.getClassesConsole().selectPackageNode(argType);
					}					
				});
			}
			// Commas are added as separate cells between arguments but not after the last one.
			if(i < args.length - 1) m_transactionDetails.add("Call", ",");
		}
		m_transactionDetails.add("Call", ")");

		m_transactionDetails.clear("Object");

		// Class links for the target object are made only when a live agent answers for this GUID;
		// otherwise the source text is shown unchanged.
		if(AgentClient.getInstance().getRemoteAgentInfo(frame.getAgentGuid()) != null) {
			String acn = "";
			String obj = frame.getSource();
			if(obj != null) {
				// A source of the form "[ClassName]rest" is split into the class name and the
				// remainder. For example "[java.util.ArrayList]size=3" gives the link
				// "java.util.ArrayList" and the plain text "size=3". Without that prefix acn stays
				// empty.
				if(obj.startsWith("[") && obj.contains("]")) {
					acn = obj.substring(1, obj.indexOf("]"));
					obj = obj.substring(obj.indexOf("]") + 1);
				}
				final String actualClassName = acn;
				m_transactionDetails.add("Object", "[" + actualClassName + "]", actualClassName, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_mainConsole.setSelectedAgent(frame.getAgentGuid());
						m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
						m_mainConsole.getClassesConsole().selectPackageNode(actualClassName);							
					}					
				});
			}
			m_transactionDetails.add("Object", obj);
		}else {
			m_transactionDetails.add("Object", frame.getSource());
		}

		// Arguments and result are both cut at 130 characters plus "...". The flag passed last to
		// the table is true only when text was cut, and the inspect listener always receives the
		// full, uncut string.
		int maxLength = 130;
		String arguments = frame.getArgumentsString();
		boolean inspect;
		if(arguments != null && arguments.length() > maxLength) {
			arguments = arguments.substring(0, maxLength) + "...";
			inspect = true;
		}else {
			inspect = false;
		}
		m_transactionDetails.clear("Args");
		m_transactionDetails.add("Args", arguments, INSPECT_ICON, new DBConsoleHelpers.InspectListener(m_mainConsole.getDBConsole(), "Arguments", frame.getArgumentsString()), inspect);

		String result = frame.getResult();
		if(result != null && result.length() > maxLength) {
			result = result.substring(0, maxLength) + "...";
			inspect = true;
		}else {
			inspect = false;
		}
		m_transactionDetails.clear("Result");
		m_transactionDetails.add("Result", result, INSPECT_ICON, new DBConsoleHelpers.InspectListener(m_mainConsole.getDBConsole(), "Result", frame.getResult()), inspect);

		m_transactionDetails.clear("State");
		m_transactionDetails.add("State", "");
		m_stateTree.clear();
		// For throwable frames the state is not parsed as XML. rebuildPayloads shows it in the
		// Stack tab instead.
		if(frame.getCategory() != TransactionFrame.CATEGORY_THROWABLE) {
			String state = frame.getState();
			if(state != null) {
				// Every '&' is escaped so that bare ampersands do not break XML parsing. Text that
				// already holds entities such as "&lt;" is double-escaped and shows literally.
				String xml = state.replaceAll("&", "&amp;");
				m_stateTree.load(xml);
				m_stateTree.expandAll();
			}
		}
		
		add("Details", m_tabDetails);

		JLabel detailsLabel = new JLabel("Details", JLabel.CENTER);
		detailsLabel.setPreferredSize(new Dimension(90, 16));
		detailsLabel.setFont(m_boldFont);
		// The custom label replaces the default tab title so the Details tab gets a bold,
		// fixed-width header at index 0.
		setTabComponentAt(0, detailsLabel);
	}

	/**
	 * Fills the details tab from a sampling frame of the given agent.
	 */
	private void rebuildDetails(final IAgentInfo info, final SamplingFrame frame) {
		m_transactionDetails.clear("Location");
		// info is dereferenced directly, so this overload needs a non-null agent info, unlike the
		// transaction path, which can fall back to the GUID.
		m_transactionDetails.add("Location", "<Agent: " + info.getName() + "><Host: " + info.getMachine() + ">", String.valueOf(info.getGuid()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_mainConsole.setSelectedAgent(info.getGuid());
				m_mainConsole.selectConsole(m_mainConsole.getOverviewConsole());
			}
		});
		m_transactionDetails.clear("Timing");
		// Sampling frames carry a hit count instead of times, so the Timing row shows only that
		// count.
		m_transactionDetails.add("Timing", "<Hits: " + frame.getHits() + ">");		
		m_transactionDetails.clear("Call");
		// The call is shown as a single link using the signature as stored in the frame, not the
		// converted Java form used for transaction frames.
		m_transactionDetails.add("Call", frame.getClassName() + "." + frame.getMethod() + frame.getSignature(), 
				frame.getClassName() + "." + frame.getMethod() + frame.getSignature(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_mainConsole.setSelectedAgent(info.getGuid());				
						m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
						m_mainConsole.getClassesConsole().selectPackageNode(frame.getClassName());
						m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(frame.getClassName(), frame.getMethod(), frame.getSignature()));
					}					
		});
		// Columns that sampling frames do not have are set to empty strings, so nothing from a
		// previous transaction frame stays visible.
		m_transactionDetails.clear("Object");
		m_transactionDetails.add("Object", "");
		m_transactionDetails.clear("Args");
		m_transactionDetails.add("Args", "");
		m_transactionDetails.clear("Result");
		m_transactionDetails.add("Result", "");
		m_transactionDetails.clear("State");
		m_transactionDetails.add("State", "");
		m_stateTree.clear();
		
		add("Details", m_tabDetails);

		JLabel detailsLabel = new JLabel("Details", JLabel.CENTER);
		detailsLabel.setPreferredSize(new Dimension(90, 16));
		detailsLabel.setFont(m_boldFont);
		setTabComponentAt(0, detailsLabel);
		
	}

	private void rebuildDebug(TransactionFrame frame) {
		m_debugDetails.clear("FID");
		m_debugDetails.add("FID", frame.getFrameId());
		m_debugDetails.clear("PID");
		m_debugDetails.add("PID", frame.getParentId());
		m_debugDetails.clear("TID");
		m_debugDetails.add("TID", frame.getTransactionId());
		m_debugDetails.clear("SID");
		m_debugDetails.add("SID", frame.getSessionId());
		m_debugDetails.clear("CAT");
		m_debugDetails.add("CAT", FrameUtils.getCategoryDebug(frame));
		m_debugDetails.clear("SPEC");
		m_debugDetails.add("SPEC", frame.getSpec());
		m_debugDetails.clear("FLAGS");
		m_debugDetails.add("FLAGS", FrameUtils.getFlagsDebug(frame));
		m_debugDetails.clear("CX");
		m_debugDetails.add("CX", FrameUtils.getComplexityDebug(frame));
		m_debugDetails.clear("SRC");
		// SRC and TARGET are both cleared first. They stay empty when the frame is neither
		// incoming nor outgoing.
		m_debugDetails.clear("TARGET");
		// Direction decides the mapping: an incoming call runs from the remote address to the
		// local one, and an outgoing call the other way.
		if(frame.isIncoming()) {
			m_debugDetails.add("SRC", frame.getRemoteAddress());
			m_debugDetails.add("TARGET", frame.getLocalAddress());			
		}else if(frame.isOutgoing()) {
			m_debugDetails.add("SRC", frame.getLocalAddress());
			m_debugDetails.add("TARGET", frame.getRemoteAddress());			
		}
		m_debugDetails.clear("SIZE");
		m_debugDetails.add("SIZE", String.valueOf(frame.getSize()));
		m_debugDetails.clear("BAG");
		m_debugDetails.add("BAG", frame.getBag() != null ? frame.getBag().toString() : "");
		m_debugDetails.clear("TAGS");
		m_debugDetails.add("TAGS", frame.getTags() != null ? frame.getTags().toString() : "");

		add("Debug", m_tabDebug);

		JLabel debugLabel = new JLabel("Debug", JLabel.CENTER);
		debugLabel.setPreferredSize(new Dimension(100, 16));
		debugLabel.setFont(m_boldFont);
		// Debug is always the last tab, so its header goes at getTabCount() - 1, whatever number
		// of payload tabs came before it.
		setTabComponentAt(getTabCount() - 1, debugLabel);
	}

	private void rebuildPayloads(TransactionFrame frame) {
		String state = frame.getState();
		String request = frame.getRequest();
		String request2 = frame.getRequest2();
		String response = frame.getResponse();
		// Each flag is true for text that is non-null and not blank, and it adds " (*)" to the
		// matching tab title to show that content exists.
		boolean staStar = (state != null) && (state.trim().length() > 0);
		boolean reqStar = (request != null) && (request.trim().length() > 0);
		boolean resStar = (response != null) && (response.trim().length() > 0);
		boolean req2Star = (request2 != null) && (request2.trim().length() > 0);
		// The category selects the layout. JMS, MQ, CICS, throwable, thread, logging and GUI
		// frames get one renamed tab, and any other category gets Request plus Response, or
		// Request, Request (Out) and Response when a second request exists.
		boolean payload = (frame.getCategory() == TransactionFrame.CATEGORY_JMS) || (frame.getCategory() == TransactionFrame.CATEGORY_MQ) || (frame.getCategory() == TransactionFrame.CATEGORY_CICS);
		boolean stackTrace = (frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE) || (frame.getCategory() == TransactionFrame.CATEGORY_THREAD);
		boolean logMsg = frame.getCategory() == TransactionFrame.CATEGORY_LOGGING;
		    boolean screenshot = frame.getCategory() == TransactionFrame.CATEGORY_GUI;

		add("Request", m_requestViewer);
		MultiViewTab reqdvt = new MultiViewTab(this, m_requestViewer, "Request", XML_ICON, TREE_ICON, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_requestViewer.setShowRaw(Boolean.parseBoolean(e.getActionCommand()));
			}
		});
		// The Request tab is always added at index 1, right after Details.
		setTabComponentAt(1, reqdvt);

		if(stackTrace) {
			reqdvt.setTitle("Stack" + (staStar ? " (*)" : ""));
			m_requestViewer.setData(frame, 0);
		}else if(payload) {
			reqdvt.setTitle("Payload" + (reqStar || resStar ? " (*)" : ""));
			// Single-tab categories pass 0 when a request exists and otherwise 2, the value the
			// Response viewer uses, so a frame holding only a response still shows content.
			m_requestViewer.setData(frame, (frame.getRequest() != null) ? 0 : 2);
		} else if (logMsg) {
			reqdvt.setTitle("Message" + (reqStar || resStar ? " (*)" : ""));
			m_requestViewer.setData(frame, (frame.getRequest() != null) ? 0 : 2);
		}
                else if (screenshot) {
                    reqdvt.setTitle("Screenshot" + (reqStar || resStar ? " (*)" : ""));
                    m_requestViewer.setData(frame, (frame.getRequest() != null) ? 0 : 2);
                }else if(!req2Star) {
			add("Response", m_responseViewer);
			MultiViewTab respdvt = new MultiViewTab(this, m_responseViewer, "Response", XML_ICON, TREE_ICON, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_responseViewer.setShowRaw(Boolean.parseBoolean(e.getActionCommand()));
				}
			});
			setTabComponentAt(2, respdvt);

			reqdvt.setTitle("Request" + (reqStar ? " (*)" : ""));
			respdvt.setTitle("Response" + (resStar ? " (*)" : ""));

			m_requestViewer.setData(frame, 0);
			m_responseViewer.setData(frame, 2);
		}else {
			add("Request (Out)", m_request2Viewer);
			add("Response", m_responseViewer);
			MultiViewTab req2dvt = new MultiViewTab(this, m_request2Viewer, "Request (Out)", XML_ICON, TREE_ICON, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_request2Viewer.setShowRaw(Boolean.parseBoolean(e.getActionCommand()));
				}
			});
			MultiViewTab respdvt = new MultiViewTab(this, m_responseViewer, "Response", XML_ICON, TREE_ICON, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_responseViewer.setShowRaw(Boolean.parseBoolean(e.getActionCommand()));
				}
			});
			setTabComponentAt(2, req2dvt);
			setTabComponentAt(3, respdvt);

			reqdvt.setTitle("Request" + (reqStar ? " (*)" : ""));
			// The outgoing request tab is always starred here because this branch runs only when
			// request2 has non-blank text.
			req2dvt.setTitle("Request (Out) (*)");
			respdvt.setTitle("Response" + (resStar ? " (*)" : ""));

			// The values passed to setData pair with the tabs: 0 for the request, 1 for the
			// outgoing request and 2 for the response.
			m_requestViewer.setData(frame, 0);
			m_request2Viewer.setData(frame, 1);
			m_responseViewer.setData(frame, 2);
		}
	}
	
	/**
	 * Leaf nodes of the state XML use the normal font and the node icon, while branch nodes are
	 * bold with no icon, which sets element names apart from values.
	 */
	private class XMLStateRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			setFont(leaf ? m_font : m_boldFont);
			setIcon(leaf ? NODE_ICON : null);

			return this;
		}
	}

	/**
	 * Tab header with a title label and a clickable icon that switches its viewer between two
	 * display modes.
	 */
	private class MultiViewTab extends JPanel {
		/**
		 * Starts false with the state1 icon showing; each click on the icon flips it.
		 */
		private boolean m_flipped;
		final JLabel l1 = new JLabel();
		final JLabel b1 = new JLabel();

		public MultiViewTab(final JTabbedPane tabs, final Component component, String text, final Icon state1, final Icon state2, final ActionListener l) {
			setOpaque(false);
			setBorder(null);

			l1.setHorizontalAlignment(JLabel.CENTER);			
			l1.setText(text);
			b1.setIcon(state1);
			
			Font f = AgentConsole.getInstance().getFont();
			Font bf = new Font(f.getName(), Font.BOLD, 12);
			l1.setPreferredSize(new Dimension(90, 16));
			l1.setFont(bf);
			
			b1.setOpaque(false);

			add(l1);
			add(b1);

			b1.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					tabs.setSelectedComponent(component);
					b1.setIcon(isFlipped() ? state1 : state2);
					// The flag is read before it is toggled, so the command gives the new mode.
					// The first click sends "true", which turns raw display on and shows state2;
					// the second sends "false" and shows state1 again.
					l.actionPerformed(new ActionEvent(b1, 0, isFlipped() ? Boolean.FALSE.toString() : Boolean.TRUE.toString()));
					m_flipped = !m_flipped;
				}
			});
		}

		public boolean isFlipped() {
			return m_flipped;
		}
		
		/**
		 * Only the label text changes; the click behaviour and icon state are kept.
		 */
		public void setTitle(String title) {
			l1.setText(title);
		}
	}
}
