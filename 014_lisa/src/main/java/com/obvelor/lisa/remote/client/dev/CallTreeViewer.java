/*
 * Shows one thread's sampled call tree in a desktop window. A tree table lists the call frames,
 * and a details table below it describes the selected frame. show(...) loads a root SamplingFrame
 * and the agent info. The TransactionFrame overload also indexes the transaction frames by
 * "class.method", which the selection listener and the cell renderer both use to look up details
 * and icons. The toolbar filters, expands, collapses and exports the tree. Filtering always
 * rebuilds a pruned copy from the unfiltered tree kept in m_frame, so filters never stack.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.AbstractTreeTableModel;
import com.obvelor.lisa.remote.client.swing.HyperTable;
import com.obvelor.lisa.remote.client.swing.JTreeTable;
import com.obvelor.lisa.remote.client.swing.TreeTableModel;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

/**
 * view the call tree for a thread
 */
public class CallTreeViewer extends JInternalFrame {

    /**
     * Icons are loaded once, when the class is initialised, and shared by every viewer. The
     * category icons are picked by the cell renderer, and the remaining ones decorate the window
     * and its toolbar buttons.
     */
    private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("transactions.png");
    private static final Icon EXPAND_ICON          = AgentConsole.getIcon("expand.png");
    private static final Icon COLLAPSE_ICON        = AgentConsole.getIcon("collapse.png");
    private static final Icon CALL_DEFAULT         = AgentConsole.getIcon("call_default.png");
    private static final Icon CALL_THROWABLE       = AgentConsole.getIcon("error.png");
    
    private static final Icon WEB_HTTP             = AgentConsole.getIcon("call_web_http.png");
    private static final Icon WEB_HTTPS            = AgentConsole.getIcon("call_web_https.png");
    private static final Icon WS_HTTP              = AgentConsole.getIcon("call_ws_http.png");
    private static final Icon WS_HTTPS             = AgentConsole.getIcon("call_ws_https.png");
    private static final Icon CALL_RMI             = AgentConsole.getIcon("call_rmi.png");
    private static final Icon CALL_EJB             = AgentConsole.getIcon("ejb.png");    
    
    private static final Icon CALL_JMS             = AgentConsole.getIcon("call_jms.png");
    private static final Icon CALL_MQ              = AgentConsole.getIcon("call_mq.png");
    private static final Icon CALL_WM              = AgentConsole.getIcon("call_wm.png");
    
    private static final Icon CALL_JDBC            = AgentConsole.getIcon("call_jdbc.png");
    private static final Icon CALL_LOG             = AgentConsole.getIcon("log.png");
    private static final Icon CALL_FWK             = AgentConsole.getIcon("call_fwk.png");
    private static final Icon CALL_THREAD          = AgentConsole.getIcon("call_thread.png");
    private static final Icon CALL_GUI             = AgentConsole.getIcon("duke.png");
    private static final Icon CALL_WPS             = AgentConsole.getIcon("call_wps.png");
    
    private static final Icon INSPECT_ICON         = AgentConsole.getIcon("bsearch.gif");
    private static final Icon SMILEY_ICON          = AgentConsole.getIcon("smiley.png");
    private static final Icon SMILEY2_ICON         = AgentConsole.getIcon("smiley2.png");
    private static final Icon EXPORT_ICON          = AgentConsole.getIcon("export.png");
    private static final Icon REFRESH_ICON         = AgentConsole.getIcon("refresh_24.png");
    
    /**
     * The console that owns the desktop. The hyperlink actions in the details table call it to
     * switch to the summary, threads or classes views.
     */
    private AgentConsole m_mainConsole;
    private AgentClient m_client;    
    
    /**
     * The model starts with a null root, and show(...) must supply a real root before the toolbar
     * actions do anything, since they all check getRoot() first.
     */
    private CallTreeModel m_callTreeModel = new CallTreeModel(null);
    private JTreeTable m_callTree = new JTreeTable(m_callTreeModel);
    
    /**
     * Each entry in this array names a section of the details table. The selection listener clears
     * each section and refills it by name, so these strings must match the names used in
     * clear(...) and add(...).
     */
    private HyperTable m_callDetails = new HyperTable(new String[] {"Location", "Call", "Object", "Args", "Result", "State", "Request", "Response", "Debug"}, true);
    
    /**
     * Keys are "class.method" strings built in rebuildFrameMap, and values are TransactionFrame
     * objects. The selection listener and the renderer look frames up by
     * SamplingFrame.getMethod(), so a sampled method only shows rich details when its method
     * string equals such a key. When a name occurs more than once, the last frame visited wins.
     */
    private final Map m_frameMap = new HashMap();

    /**
     * Starts as an empty AgentInfo2 so the Location links have an object to read before show(...)
     * has found the real agent.
     */
    private IAgentInfo m_info = new AgentInfo2();
    /**
     * Holds "class.method" names of exit points reported for the current agent. The renderer uses
     * it to choose between the exit-point and client-method icons.
     */
    private Set m_exitPointNames = new HashSet();
    /**
     * The unfiltered call tree. Refresh and Collapse All always trim from this tree, never from
     * the model's current root, so changing the filter values cannot compound earlier pruning.
     */
    private SamplingFrame m_frame;
    private String m_thread;
    
    /**
     * Filter inputs are read as text and parsed on each Refresh or Collapse All. The constructor
     * fills both with "0", which disables pruning.
     */
    private JTextField m_minDuration = new JTextField();
    private JTextField m_minPercentage = new JTextField();
    
    /**
     * The super call makes the frame resizable, closable and maximizable but not iconifiable, and
     * it is disposed on close.
     */
    public CallTreeViewer(AgentConsole mainConsole, String title) {
        super(title, true, true, true, false);
        setFrameIcon(TRANSACTIONS_ICON);
        setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        m_mainConsole = mainConsole;                
        m_client = AgentClient.getInstance();
        m_callTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_callTree.setCellRenderer(new SamplingTreeCellRenderer());
        m_callTree.getTree().setExpandsSelectedPaths(true);
        // The method column takes most of the width, and the duration and percentage columns stay
        // narrow.
        m_callTree.getColumnModel().getColumn(0).setPreferredWidth(520);
        m_callTree.getColumnModel().getColumn(1).setPreferredWidth(20);
        m_callTree.getColumnModel().getColumn(2).setPreferredWidth(20);
        m_callTree.setBackground(Color.WHITE);
        m_callTree.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e) {                                

                // Row 0 is the tree root, which has no method of its own, so selecting it (or
                // clearing the selection, which gives -1) leaves the details as they were.
                if (m_callTree.getSelectedRow() > 0) {
                    // Column 0 of the model returns the SamplingFrame itself, not a string, so the
                    // cast recovers the node for the selected row.
                    SamplingFrame sf = (SamplingFrame)m_callTree.getModel().getValueAt(m_callTree.getSelectedRow(), 0);
                    // Null when the view was opened from a plain SamplingFrame or when the sampled
                    // method has no transaction frame with the same "class.method" key. The two
                    // branches below handle each case.
                    final TransactionFrame tf = (TransactionFrame)m_frameMap.get(sf.getMethod());
        
                    m_callDetails.clear();                
                    m_callDetails.clear("Location");
                    
                    m_callDetails.add("Location", m_info.getMachine() + " [" + m_info.getIp() + "]", String.valueOf(m_info.getGuid()), new ActionListener() {
        
                        public void actionPerformed(ActionEvent e) {
                            m_mainConsole.setSelectedAgent(m_info.getGuid());
                            m_mainConsole.selectConsole(m_mainConsole.getSummaryConsole());
                        }            
                    });
                    
                    // Splits the thread label into a display form and a lookup form. For
                    // "[main,5,main]", k is 12, so gtn is the whole bracketed text up to and
                    // including ']'. l is 5, so ftn is "main": the text between the opening
                    // bracket and the first comma, which is then passed to the threads console to
                    // select the thread.
                    String tn = m_thread != null ? m_thread : "";
                    int k = tn.indexOf(']');
                    int l = tn.indexOf(',');
                    final String gtn = k > -1 ? tn.substring(0, k + 1) : tn;
                    final String ftn = l > -1 ? tn.substring(1, l) : tn;             
                    
                    m_callDetails.add("Location", gtn, String.valueOf(m_info.getGuid()), new ActionListener() {
        
                        public void actionPerformed(ActionEvent e) {
                            m_mainConsole.setSelectedAgent(m_info.getGuid());
                            m_mainConsole.selectConsole(m_mainConsole.getThreadsConsole());
                            m_mainConsole.getThreadsConsole().selectThread(ftn);
                        }                    
                    });
            
                    // Without a transaction frame, only the sampled method name can be linked. The
                    // click handler splits it at the last '.' into class and method, so
                    // "a.b.C.run" selects package node "a.b.C" and method "run" with any signature
                    // ("*").
                    if (tf == null) {                
                        m_callDetails.clear("Call");
                        m_callDetails.add("Call", sf.getMethod(), sf.getMethod(), new ActionListener() {
        
                            public void actionPerformed(ActionEvent e) {
                                m_mainConsole.setSelectedAgent(m_info.getGuid());
                                m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                                String className = sf.getMethod().substring(0, sf.getMethod().lastIndexOf('.'));
                                String methodName = sf.getMethod().substring(sf.getMethod().lastIndexOf('.') + 1);
                                m_mainConsole.getClassesConsole().selectPackageNode(className);
                                m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(className, methodName, "*"));
                            }                    
                        });
        
                        m_callDetails.add("Call", "(...)");
                    }
            
                    if (tf != null) {
                        m_callDetails.clear("Call");
                        
                        String modifiers = "";
                        if (tf.isAnnotatedRemote()) {
                            modifiers = "[@Remote]";
                        }
                        if (tf.isImplementor()) {
                            modifiers += "[@Implements]";
                        }
                        if (modifiers.length() > 0) {
                            modifiers += " ";
                        }
                        if (tf.isPublic()) {
                            modifiers += "public";
                        }
                        if (tf.isPrivate()) {
                            modifiers += "private";
                        }
                        if (tf.isProtected()) {
                            modifiers += "protected";
                        }
                        if (modifiers.length() > 0) {
                            modifiers += " ";
                        }
                        if (tf.isStatic()) {
                            modifiers += "static";
                        }
                        if (modifiers.length() > 0) {
                            modifiers += " ";
                        }
        
                        // As used here, index 1 of the result is the Java return type and index 0
                        // the comma-separated parameter types. Each non-primitive type becomes a
                        // link to its class in the classes console.
                        String[] sig = SignatureUtils.vmToJava(tf.getSignature());
                        m_callDetails.add("Call", modifiers + " ");
                        // Array brackets are stripped so the link targets the element type.
                        // Primitive types get plain text and no link.
                        String retType = sig[1].replaceAll("\\[\\]", "").trim();
                        if (SignatureUtils.isPrimitiveName(retType)) {
                            m_callDetails.add("Call", sig[1]);
                        } else {
                            m_callDetails.add("Call", sig[1], retType, new ActionListener() {
        
                                public void actionPerformed(ActionEvent e) {
                                    m_mainConsole.setSelectedAgent(tf.getAgentGuid());
                                    m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                                    m_mainConsole.getClassesConsole().selectPackageNode(retType);
                                }
                            });
                        }
                        m_callDetails.add("Call", tf.getClassName() + "." + tf.getMethod(), tf.getClassName() + "." + tf.getMethod(), new ActionListener() {
        
                            public void actionPerformed(ActionEvent e) {
                                m_mainConsole.setSelectedAgent(tf.getAgentGuid());
                                m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                                m_mainConsole.getClassesConsole().selectPackageNode(tf.getClassName());
                                m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(tf.getClassName(), tf.getMethod(), tf.getSignature()));
                            }
                        });
            
                        // Each parameter type is added as a separate piece, with "," pieces added
                        // between them, so the rendered call reads like a Java declaration. Array
                        // brackets are stripped only for the link target, while the visible text
                        // keeps them.
                        String[] args = sig[0].split(",");
                        m_callDetails.add("Call", "(");
                        for (int i=0; i < args.length; i++) {
                            String argType = args[i].replaceAll("\\[\\]", "").trim();
                            if (SignatureUtils.isPrimitiveName(argType)) {
                                m_callDetails.add("Call", args[i]);
                            } else {
                                m_callDetails.add("Call", args[i], argType, new ActionListener() {
        
                                    public void actionPerformed(ActionEvent e) {
                                        m_mainConsole.setSelectedAgent(tf.getAgentGuid());
                                        m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                                        m_mainConsole.getClassesConsole().selectPackageNode(argType);
                                    }
                                });
                            }
                            if (i < args.length-1) {
                                m_callDetails.add("Call", ",");
                            }
                        }
                        m_callDetails.add("Call", ")");
        
                        m_callDetails.clear("Object");
                        m_callDetails.add("Object", tf.getSource());                
                        
                        boolean inspect;
                        // Long values are cut to 150 characters plus "..." and the inspect icon is
                        // turned on. A 200-character argument string shows its first 150
                        // characters, and the icon opens the full text. Values of 150 characters
                        // or fewer, or null, are shown as they are, with the icon off.
                        int maxLength = 150;
                        
                        String arguments = tf.getArgumentsString();                                                
                        if (arguments != null && arguments.length() > maxLength) {
                            arguments = arguments.substring(0, maxLength) + "...";
                            inspect = true;
                        } else {
                            inspect = false;
                        }                        
                        m_callDetails.clear("Args");
                        // The InspectListener always receives the untruncated value from the
                        // frame, not the shortened display string.
                        m_callDetails.add("Args", arguments, INSPECT_ICON, new InspectListener("Arguments", tf.getArgumentsString()), inspect);
                        
                        String result = tf.getResult();
                        if (result != null && result.length() > maxLength) {
                            result = result.substring(0, maxLength) + "...";
                            inspect = true;
                        } else {
                            inspect = false;
                        }                        
                        m_callDetails.clear("Result");
                        m_callDetails.add("Result", result, INSPECT_ICON, new InspectListener("Result", tf.getResult()), inspect);
                        
                        String state = tf.getState();
                        if (state != null && state.length() > maxLength) {
                            state = state.substring(0, maxLength) + "...";
                            inspect = true;
                        } else {
                            inspect = false;
                        }                        
                        m_callDetails.clear("State");
                        m_callDetails.add("State", state, INSPECT_ICON, new InspectListener("State", tf.getState()), inspect);
                        
                        String request = tf.getRequest();
                        if (request != null && request.length() > maxLength) {
                            request = request.substring(0, maxLength) + "...";
                            inspect = true;
                        } else {
                            inspect = false;
                        }                        
                        m_callDetails.clear("Request");
                        m_callDetails.add("Request", request, INSPECT_ICON, new InspectListener("Request", tf.getRequest()), inspect);
                        
                        String response = tf.getResponse();
                        if (response != null && response.length() > maxLength) {
                            response = response.substring(0, maxLength) + "...";
                            inspect = true;
                        } else {
                            inspect = false;
                        }                        
                        m_callDetails.clear("Response");
                        m_callDetails.add("Response", response, INSPECT_ICON, new InspectListener("Response", tf.getResponse()), inspect);
                        
                        m_callDetails.clear("Debug");
                        // Shows the raw frame, parent and transaction ids and the flags for
                        // debugging links between frames.
                        m_callDetails.add("Debug", "[ID: " + tf.getFrameId() + "][PID: " + tf.getParentId() + "][TID: " + tf.getTransactionId() + "][FLAGS: " + tf.getFlags() + "]");                        
                    }
                }
            }
        });
        
        JScrollPane callTreePane = new JScrollPane(m_callTree);
        JScrollPane callDetailsPane = new JScrollPane(m_callDetails);
        callTreePane.getViewport().setBackground(Color.WHITE);
        callDetailsPane.getViewport().setBackground(Color.WHITE);
        
        // The tree sits above the details table. A resize weight of 1.0 gives all extra height to
        // the tree when the window grows.
        JSplitPane transactionSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, callTreePane, callDetailsPane);
        transactionSplitter.setDividerLocation(300);
        transactionSplitter.setResizeWeight(1.0);
        
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        
        JButton refresh = new JButton("Refresh", REFRESH_ICON);
        refresh.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                if (m_callTreeModel.getRoot() != null) {
                    // Non-numeric or empty filter text makes parseInt or parseDouble throw, so the
                    // handler stops before the model changes. The percentage is entered as a whole
                    // number: "5" becomes 0.05.
                    int minDur = Integer.parseInt(m_minDuration.getText().trim());
                    double minPerc = Double.parseDouble(m_minPercentage.getText().trim()) / 100;

                    // The new root copies only the identity, hit count and extra value of the
                    // unfiltered root. Its children are rebuilt by trim, so the unfiltered tree in
                    // m_frame is never modified.
                    SamplingFrame trimmed = new SamplingFrame();
                    trimmed.setMethod(m_frame.getMethod());
                    trimmed.setGuid(m_frame.getGuid());
                    trimmed.setHits(m_frame.getHits());
                    trimmed.setExtra(m_frame.getExtra());
                    trim(m_frame, trimmed, minDur, minPerc);                    
                    m_callTreeModel.setRoot(trimmed);
                    // Filtered trees are shown fully expanded so the pruning result is visible at
                    // once.
                    expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);
                }
            }
        });
        
        JButton expand = new JButton("Expand All", EXPAND_ICON);
        expand.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                if (m_callTreeModel.getRoot() != null) {
                    expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);
                }
            }
        });
        
        JButton collapse = new JButton("Collapse All", COLLAPSE_ICON);
        collapse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                if (m_callTreeModel.getRoot() != null) {
                    // Collapse All rebuilds the same trimmed tree as Refresh but skips expandNode.
                    // Replacing the root resets the tree's expansion state, and that reset is what
                    // collapses the view.
                    int minDur = Integer.parseInt(m_minDuration.getText().trim());
                    double minPerc = Double.parseDouble(m_minPercentage.getText().trim()) / 100;

                    SamplingFrame trimmed = new SamplingFrame();
                    trimmed.setMethod(m_frame.getMethod());
                    trimmed.setGuid(m_frame.getGuid());
                    trimmed.setHits(m_frame.getHits());
                    trimmed.setExtra(m_frame.getExtra());
                    trim(m_frame, trimmed, minDur, minPerc);                    
                    m_callTreeModel.setRoot(trimmed);
                }
            }
        });
                
        JButton export = new JButton("Export", EXPORT_ICON);
        export.setToolTipText("Export as text");
        export.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                JInternalFrame exportFrame = new JInternalFrame("Call Stacks Snapshot", true, true, true, false);
                exportFrame.setFrameIcon(EXPORT_ICON);
                exportFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                exportFrame.getContentPane().setLayout(new BorderLayout());
                // Exports whatever tree is on screen, so an active filter also applies to the
                // exported text.
                SamplingFrame frame = (SamplingFrame)m_callTreeModel.getRoot();                

                JTextPane callStacksPane = new JTextPane();
                callStacksPane.setEditable(false);
                callStacksPane.setText(frame.toDebugString());

                exportFrame.setContentPane(new JScrollPane(callStacksPane));
                // The export window is added to the same desktop as this viewer and given the
                // viewer's size.
                getDesktopPane().add(exportFrame);

                exportFrame.setSize(getSize());
                exportFrame.setVisible(true);
            }
        });

        m_minDuration.setText("0");
        m_minPercentage.setText("0");
        m_minDuration.setPreferredSize(new Dimension(30, 25));
        m_minPercentage.setPreferredSize(new Dimension(30, 25));

        tb.add(expand);
        tb.add(collapse);        
        tb.add(export);        
        tb.add(new JToolBar.Separator());
        tb.add(new JLabel("Filter by: "));
        JLabel minDLabel = new JLabel("Min Absolute Duration");
        minDLabel.setToolTipText("Methods whose duration is less than this value will be pruned out");
        tb.add(minDLabel);
        tb.add(m_minDuration);        
        JLabel minPLabel = new JLabel("Min Relative Duration");
        minPLabel.setToolTipText("Methods whose duration relative to their parent's is less than this value will be pruned out and methods whose duration relative to their parent's is within this value in will be collapsed");
        tb.add(minPLabel);        
        tb.add(m_minPercentage);
        tb.add(new JLabel("% "));
        tb.add(refresh);
        
        getContentPane().add(tb, BorderLayout.PAGE_START);
        getContentPane().add(transactionSplitter, BorderLayout.CENTER);
    }
    
    /**
     * Entry point for a transaction. It resolves the agent, refreshes the exit-point names and the
     * frame map for that agent, then shows the transaction's sampled call tree expanded. The frame
     * map is built before setRoot so the renderer finds icons on its first paint.
     */
    public void show(TransactionFrame frame) {
        m_frame = frame.getCallTree();
        
        // Finds the agent whose guid matches the transaction's agent. If none matches, m_info
        // keeps its previous value, which is the empty AgentInfo2 on first use.
        for (Iterator i=m_client.getRemoteAgentInfos(null).iterator(); i.hasNext();) {
            IAgentInfo info = (IAgentInfo)i.next();
            if (info.getGuid() == frame.getAgentGuid()) {
                m_info = info;
                break;
            }
        }
        
        try {
            // The exit points are fetched before the old names are cleared. If the remote call
            // throws, the stack trace is printed and the previous names stay in use.
            Set exitPoints = AgentClient.getInstance().getDiscoveryClient().getExitPoints(m_info);
            m_exitPointNames.clear();
            for (Iterator i=exitPoints.iterator(); i.hasNext();) {
                MethodInfo mi = (MethodInfo)i.next();
                m_exitPointNames.add(mi.getClassName() + "." + mi.getMethod());
            }
        } catch (JMSInvocationException e) {
            e.printStackTrace();
        }
        
        // Stored for the selection listener, which turns it into the Location links.
        m_thread = frame.getThreadName();
        // Clearing first drops frames from any earlier transaction so stale lookups do not
        // decorate this tree.
        m_frameMap.clear();
        rebuildFrameMap(frame);
        SamplingFrame root = frame.getCallTree();
        m_callTreeModel.setRoot(root);                
        expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);                
    }
    
    /**
     * Shows a sampling tree that has no transaction. The frame map, the exit-point names and the
     * thread label are left as they were, so the details and icons come only from whatever an
     * earlier transaction view stored, or from nothing.
     */
    public void show(SamplingFrame frame, IAgentInfo info) {
        m_frame = frame;
        m_info = info;
        m_callTreeModel.setRoot(frame);
        expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);                    
    }

    /**
     * Walks the transaction tree depth first, indexing each frame by "class.method". A later frame
     * with the same key replaces an earlier one.
     */
    private void rebuildFrameMap(TransactionFrame frame) {
        m_frameMap.put(frame.getClassName() + "." + frame.getMethod(), frame);
        for (Iterator i=frame.getChildren().iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame)i.next();
            // Only children on the same agent are followed, so a remote call's frame and
            // everything beneath it are left out of the map.
            if (child.getAgentGuid() == frame.getAgentGuid()) {
                rebuildFrameMap(child);
            }
        }
    }
        
    /**
     * Expands each path before recursing into its children, so by the end every node is expanded.
     * With expand false, it walks the tree without collapsing anything.
     */
    private void expandNode(JTree tree, TreePath path, boolean expand){
        SamplingFrame node = (SamplingFrame)path.getLastPathComponent();
        if (expand) {
            tree.expandPath(path);
        }                    
        List children = node.getChildren();
        for (int i=0; i < children.size(); i++) {
            expandNode(tree, path.pathByAddingChild(children.get(i)), expand);
        }
    }

    /**
     * Copies source's children into target, applying the filters at each level. Each child is
     * judged against its own parent's hit count, which for consolidated levels is the dropped
     * node's count rather than target's.
     */
    private void trim(SamplingFrame source, SamplingFrame target, int minDuration, double minPercent) {
        for (Iterator i=source.getChildren().iterator(); i.hasNext();) {
            SamplingFrame childSource = (SamplingFrame)i.next();
            SamplingFrame childTarget = new SamplingFrame();
            // Three cases, checked only when the parent has hits (&& binds tighter than ||). A
            // child is dropped with its subtree if it has fewer hits than minDuration or less than
            // minPercent of its parent. A child with more than (1 - minPercent) of its parent is
            // replaced by its own children, attached directly to target. Any other child is copied
            // and recursed into. For a parent with 200 hits and minPercent 0.05: a child with 8
            // hits (0.04) is dropped, one with 195 hits (0.975 > 0.95) is consolidated, and one
            // with 100 hits is kept. With both filters at 0 and hits not above the parent's, the
            // tree is copied unchanged, and a parent with 0 hits keeps all its children.
            if  (source.getHits() > 0 && childSource.getHits() < minDuration || 
                 source.getHits() > 0 && (double)childSource.getHits() / (double)source.getHits() < minPercent) {
                // skip...
            } else if (source.getHits() > 0 && (double)childSource.getHits() / (double)source.getHits() > (1.0 - minPercent)) {
                // too big, consolidate...
                trim(childSource, target, minDuration, minPercent);
            } else {                                
                // The copy carries only method, guid, hits and extra. Children are added by the
                // recursive call below.
                childTarget.setMethod(childSource.getMethod());
                childTarget.setGuid(childSource.getGuid());
                childTarget.setHits(childSource.getHits());
                childTarget.setExtra(childSource.getExtra());
                   
                // The parent link and the parentId are both set to the new target, so the copy is
                // a self-contained tree and not tied to the source.
                childTarget.setParent(target);
                childTarget.setParentId(target.getGuid());
                target.addChild(childTarget);

                // recurse...
                trim(childSource, childTarget, minDuration, minPercent);
            }
        }
    }
    
    /**
     * Tree table model over SamplingFrame nodes. Children come straight from each frame's child
     * list, and column 0 returns the node itself for the tree renderer.
     */
    private class CallTreeModel extends AbstractTreeTableModel {

        private final String[] s_columnNames = { "Method", "Approximate Duration", "%" };
        private final Class[] s_columnTypes = { TreeTableModel.class, String.class, String.class};
        /**
         * Hit count that represents 100% in the percentage column. It starts at 1 and never
         * becomes 0, so the division in getValueAt cannot divide by zero.
         */
        private long m_total = 1;
        
        public CallTreeModel(SamplingFrame frame) {
            super(frame);
        }

        /**
         * Takes the root's first child as the reference total, not the root itself. If the root
         * has no children, m_total keeps its value from the previous tree. A null frame is not
         * allowed here because its children are read at once.
         */
        public void setRoot(SamplingFrame frame) {
            root = frame;
            List children = frame.getChildren();                                    
            if (children.size() > 0) {
                SamplingFrame real = (SamplingFrame)children.get(0);
                m_total = real.getHits();
                if (m_total == 0) {
                    m_total = 1;
                }
            }            
            // Tells listeners the whole structure has changed. The tree rebuilds, and its previous
            // expansion state is lost.
            fireTreeStructureChanged(this, new Object[] {""}, new int[0], new Object[0]);
        }

        public int getChildCount(Object node) {
            SamplingFrame frame = (SamplingFrame)node;
            return frame.getChildren().size();
        }

        public Object getChild(Object node, int i) {
            SamplingFrame frame = (SamplingFrame)node;            
            return frame.getChildren().get(i);
        }

        public int getColumnCount() {
            return s_columnNames.length;
        }

        public String getColumnName(int column) {
            return s_columnNames[column];
        }

        public Class getColumnClass(int column) {
            return s_columnTypes[column];
        }

        public boolean isLeaf(Object node) {
            SamplingFrame frame = (SamplingFrame)node;
            return frame.getChildren().size() == 0;
        }

        /**
         * Column 0 must return the frame itself, because both the selection listener and the cell
         * renderer cast the value to SamplingFrame.
         */
        public Object getValueAt(Object node, int column) {
            SamplingFrame frame = (SamplingFrame)node;            
            switch (column) {
            case 0:
                return frame;
            case 1:
                // The hit count is displayed with an "ms" suffix, and the root row stays blank.
                return frame.isRoot() ? "" : frame.getHits() + " ms";
            case 2:
                // Uses integer division capped at 100. With 37 hits and m_total 120, 3700 / 120
                // gives 30, so the cell shows "30%". Frames with more hits than the reference
                // total show "100%".
                return frame.isRoot() ? "" : Math.min(100, 100 * frame.getHits() / m_total) + "%";
            default:
                return null;
            }
        }
    }

    /**
     * Labels each node with its method name and picks an icon. The icon comes from the matching
     * transaction frame's category when one exists. Otherwise it shows whether the method is a
     * framework method, an exit point or a client method.
     */
    private class SamplingTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * Loaded once per renderer. It marks framework frames and unclassified ones (category -1).
         */
        private final Icon EXPANDED_ICON = AgentConsole.getIcon("expanded.png");
        
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            
            // The superclass call is made first so selection colours and the default icon are set
            // up before this method overrides the text, tooltip and icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            SamplingFrame sf = (SamplingFrame)value;
            if (sf != null) {

                if (sf.isRoot()) {
                    setText("[root]");
                    setToolTipText(null);
                } else {
                    setText(sf.getMethod());
                    setToolTipText(sf.getMethod());
                }

                // Uses the same "class.method" lookup as the selection listener. The root's method
                // is not such a key, so it normally falls to the else branch.
                final TransactionFrame tf = (TransactionFrame)m_frameMap.get(sf.getMethod());
                if (tf != null) {
                    // icon chosen by the frame's category code
                    switch (tf.getCategory()) {
                    // Category -1 gets the same icon as framework code. Any category not listed
                    // falls through to the default call icon.
                    case -1:
                        setIcon(EXPANDED_ICON);
                        break;
                    case TransactionFrame.CATEGORY_THREAD:
                        setIcon(CALL_THREAD);
                        break;
                    case TransactionFrame.CATEGORY_GUI:
                        setIcon(CALL_GUI);
                        break;
                    case TransactionFrame.CATEGORY_THROWABLE:
                        setIcon(CALL_THROWABLE);
                        break;
                    case TransactionFrame.CATEGORY_LOGGING:
                        setIcon(CALL_LOG);
                        break;
                    case TransactionFrame.CATEGORY_WEB_HTTP:
                        setIcon(WEB_HTTP);
                        break;
                    case TransactionFrame.CATEGORY_WEB_HTTPS:
                        setIcon(WEB_HTTPS);
                        break;
                    case TransactionFrame.CATEGORY_WS_HTTP:
                        setIcon(WS_HTTP);
                        break;
                    case TransactionFrame.CATEGORY_WS_HTTPS:
                        setIcon(WS_HTTPS);
                        break;
                    case TransactionFrame.CATEGORY_RMI:
                        setIcon(CALL_RMI);
                        break;
                    case TransactionFrame.CATEGORY_EJB:
                        setIcon(CALL_EJB);
                        break;
                    case TransactionFrame.CATEGORY_JDBC:
                        setIcon(CALL_JDBC);
                        break;
                    case TransactionFrame.CATEGORY_JMS:
                        setIcon(CALL_JMS);
                        break;
                    case TransactionFrame.CATEGORY_MQ:
                        setIcon(CALL_MQ);
                        break;
                    case TransactionFrame.CATEGORY_WM:
                        setIcon(CALL_WM);
                        break;
                    case TransactionFrame.CATEGORY_FRAMEWORK:
                        setIcon(CALL_FWK);
                        break;
                    case TransactionFrame.CATEGORY_WPS:
                        setIcon(CALL_WPS);
                        break;
                    default:
                        setIcon(CALL_DEFAULT);
                        break;
                    }
                } else {
                    // The root, which may have a null method, and framework classes get the plain
                    // icon and keep the method-name tooltip set above.
                    if (sf.getMethod() == null || ClassUtils.isFrameworkClass(sf.getMethod())) {
                        setIcon(EXPANDED_ICON);
                    } else {
                        // Methods in the agent's exit-point set and all other methods get
                        // different icons, and their tooltips say which kind they are.
                        if (m_exitPointNames.contains(sf.getMethod())) {
                            setToolTipText(sf.getMethod() + ": Exit Point");
                            setIcon(SMILEY2_ICON);
                        } else {
                            setToolTipText(sf.getMethod() + ": Client Method");
                            setIcon(SMILEY_ICON);
                        }
                    }
                }
                                
                // The extra value is divided by 1,000,000 using integer division, so 2,500,000 is
                // shown as "[CPU Usage: 2ms]". Frames with no positive extra get no suffix.
                if (sf.getExtra() > 0) {
                    setText(getText() + " [CPU Usage: " + sf.getExtra() / 1000000 + "ms]");
                }
            }
    
            return this;
        }
    }

    
    /**
     * Opens the full, untruncated text of one detail value in a read-only viewer. It is created
     * per detail row, so each listener keeps its own title and text.
     */
    private class InspectListener implements ActionListener {
        private String m_title;
        private String m_text;
    
        public InspectListener(String title, String text)
        {
            m_title = title;
            m_text = text;
        }
    
        /**
         * Each click opens a new internal frame, and repeated clicks give separate windows.
         */
        public void actionPerformed(ActionEvent e) {
            JInternalFrame xmlFrame = new JInternalFrame(m_title, true, true, true, false);
            xmlFrame.setFrameIcon(INSPECT_ICON);
            xmlFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
            xmlFrame.getContentPane().setLayout(new BorderLayout());

            SourceCodeEditor ed = new SourceCodeEditor();
            SyntaxDocument   doc = new SyntaxDocument();
            
            // The editor uses HTML syntax highlighting and its text is run through
            // XMLUtils.prettify first, so markup values come out indented and coloured. The gutter
            // in the row header shows line numbers beside the text.
            doc.setSyntax(SyntaxFactory.getSyntax("html"));
            ed.setDocument(doc);                            
            ed.setEditable(false);
            
            JScrollPane scrollPane = new JScrollPane(ed);
            SyntaxGutter gutter = new SyntaxGutter(ed);
            SyntaxGutterBase gutterBase = new SyntaxGutterBase (gutter);    
            scrollPane.setRowHeaderView(gutter);
            scrollPane.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, gutterBase);
            ed.setText(XMLUtils.prettify(m_text));
                    
            xmlFrame.setContentPane(scrollPane);
            // Like the export window, it is added to this viewer's desktop and sized to match the
            // viewer.
            getDesktopPane().add(xmlFrame);

            xmlFrame.setSize(getSize());
            xmlFrame.setVisible(true);
        }
    }
}
