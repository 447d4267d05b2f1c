/*
 * Provides an internal desktop frame for writing, building, uploading and debugging agent and
 * broker extensions. A static block installs an application-wide key dispatcher for F7, F8,
 * Shift+F8 and F9 that drives whichever console is stored in s_stepping. The same block loads the
 * set of previously opened jars from a properties file and reloads library sources on a background
 * thread. newConsole constructs a frame, runs setup to build the editor, project tree, debugger
 * panes and toolbar, then adds the frame to the navigation console's desktop and list. A Java
 * build scans the editor text, compiles it from the temp dir and jars the classes into the agent
 * dir with a manifest attribute naming the entry class; upload then sends that file to one agent
 * or to many. Debugging goes through the shared DebuggingClient: each frame registers as a
 * listener, and breakpoint hits arrive in onBreakPointHit, which fills the thread, stack and
 * variable views.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DebuggingClient;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ExtensionManager;
import com.obvelor.lisa.remote.devconsole.JavaTools;
import com.obvelor.lisa.remote.devconsole.ManagementConsole;
import com.obvelor.lisa.remote.devconsole.MultiAgentDialog;
import com.obvelor.lisa.remote.devconsole.NavEntry;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.IDebugListener;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.templates.ExtensionTemplates;
import com.obvelor.lisa.remote.templates.ExtensionTemplates2;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.BreakPointInfo;
import com.obvelor.lisa.remote.utils.CloseableURLClassLoader;
import com.obvelor.lisa.remote.utils.DotNetTools;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ProcessUtils;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.ThreadInfo;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.fife.rsta.ac.LanguageSupport;
import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.rsta.ac.java.JavaLanguageSupport;
import org.fife.rsta.ac.java.JavaParser;
import org.fife.rsta.ac.java.buildpath.ClasspathLibraryInfo;
import org.fife.rsta.ac.java.buildpath.JarLibraryInfo;
import org.fife.rsta.ac.java.buildpath.LibraryInfo;
import org.fife.rsta.ac.java.buildpath.ZipSourceLocation;
import org.fife.rsta.ac.java.rjc.ast.CodeBlock;
import org.fife.rsta.ac.java.rjc.ast.CompilationUnit;
import org.fife.rsta.ac.java.rjc.ast.ImportDeclaration;
import org.fife.rsta.ac.java.rjc.ast.Member;
import org.fife.rsta.ac.java.rjc.ast.Method;
import org.fife.rsta.ac.java.rjc.ast.NormalClassDeclaration;
import org.fife.rsta.ac.java.rjc.ast.TypeDeclaration;
import org.fife.rsta.ac.java.rjc.lang.Type;
import org.fife.rsta.ac.java.rjc.notices.ParserNotice;
import org.fife.rsta.ac.java.tree.JavaOutlineTree;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.GutterIconInfo;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.RTextScrollPane;

public class CodeConsole extends AbstractAgentConsole implements
    PropertyChangeListener, IDebugListener {
  /**
   * Icons are loaded once through the main console's resource lookup and shared by every frame.
   * Several constants point at the same image file, so RUNNING_ICON looks like RESUME_DEBUG_ICON,
   * and PATCH_ICON looks like WAITING_ICON.
   */
  private static final Icon CODE_ICON = AgentConsole.getIcon("code.png");
  private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
  private static final Icon NEW_EXTENSION_ICON = AgentConsole.getIcon("NewAgent_24.png");
  private static final Icon WRITE_ICON = AgentConsole.getIcon("EditAgent_24.png");
  private static final Icon BUILD_ICON = AgentConsole.getIcon("Build_24.png");
  private static final Icon UPLOAD_ICON = AgentConsole.getIcon("Upload2_24.png");
  private static final Icon DEBUG_ICON = AgentConsole.getIcon("arrow_green_24.png");
  private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("xstart.png");
  private static final Icon VSE_ICON = AgentConsole.getIcon("vse.png");
  private static final Icon BROKER_ICON = AgentConsole.getIcon("puzzle.png");
  private static final Icon VSE_DB_ICON = AgentConsole.getIcon("DBpanel_24.png");
  private static final Icon JAVA_SERVER_ICON = AgentConsole.getIcon("server24.png");
  private static final Icon DN_SERVER_ICON = AgentConsole.getIcon("windows24.png");
  private static final Icon NEXT_ICON = AgentConsole.getIcon("next.png");
  private static final Icon PLUS_ICON = AgentConsole.getIcon("plus.png");
  private static final Icon BACK_ICON = AgentConsole.getIcon("doc-left.png");
  private static final Icon FORWARD_ICON = AgentConsole.getIcon("doc-right.png");
  private static final Icon MINUS_ICON = AgentConsole.getIcon("minus.png");
  private static final Icon ATTACH_SOURCES_ICON = AgentConsole.getIcon("jar_src.gif");
  private static final Icon BREAK_ICON = AgentConsole.getIcon("break.png");
  private static final Icon BREAK_CLEAR_ICON = AgentConsole.getIcon("break_clear.png");
  private static final Icon EVAL_ICON = AgentConsole.getIcon("eval.png");
  private static final Icon START_DEBUG_ICON = AgentConsole.getIcon("arrow_green.png");
  private static final Icon STOP_DEBUG_ICON = AgentConsole.getIcon("square_red.png");
  private static final Icon RESUME_DEBUG_ICON = AgentConsole.getIcon("arrow_green_one.png");
  private static final Icon STEP_INTO_ICON = AgentConsole.getIcon("stepIn.png");
  private static final Icon STEP_OVER_ICON = AgentConsole.getIcon("stepOver.png");
  private static final Icon STEP_OUT_ICON = AgentConsole.getIcon("stepOut.png");
  private static final Icon THIS_ICON = AgentConsole.getIcon("this.gif");
  private static final Icon ARG_ICON = AgentConsole.getIcon("argument.gif");
  private static final Icon LOCAL_ICON = AgentConsole.getIcon("local.gif");
  private static final Icon MEMBER_ICON = AgentConsole.getIcon("member.gif");
  private static final Icon STATIC_ICON = AgentConsole.getIcon("static.gif");
  private static final Icon PACKAGE_ICON = AgentConsole.getIcon("package.gif");
  private static final Icon JAR_SRC_ICON = AgentConsole.getIcon("jar_src.gif");
  private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_16.png");
  private static final Icon CLASSES_ICON = AgentConsole.getIcon("classes.gif");
  private static final Icon PKG_FOLDER_ICON = AgentConsole.getIcon("packagefolder.gif");
  private static final Icon RUNNING_ICON = AgentConsole.getIcon("arrow_green_one.png");
  private static final Icon BLOCKED_ICON = AgentConsole.getIcon("square_red.png");
  private static final Icon WAITING_ICON = AgentConsole.getIcon("call_fwk.png");
  private static final Icon SLEEPING_ICON = AgentConsole.getIcon("sleep.png");
  private static final Icon THREADS_ICON = AgentConsole.getIcon("Threads_16.png");
  private static final Icon PATCH_ICON = AgentConsole.getIcon("call_fwk.png");
  
  /**
   * Background colour for the line where execution is paused. It is applied when a breakpoint is
   * hit and again when another stack frame is selected in the stack list.
   */
  private static Color s_breakColor = new Color(147, 196, 255);
  /**
   * Console that the global key shortcuts act on. startDebug and step set it, and stopDebug clears
   * it. Because the field is static, only one frame at a time receives F7, F8 and F9, even when
   * several frames each hold a debug session.
   */
  private static CodeConsole s_stepping;
  /**
   * Properties file in the system temp directory, or in the agent dir when java.io.tmpdir is
   * unset. It lists the jars this console opened or built, keyed by absolute path, each with an
   * empty value.
   */
  private static File s_openCache = new File(System.getProperty("java.io.tmpdir", FileUtils.getAgentDir()) + File.separator +  ".console_extensions");
  /**
   * In-memory copy of that file. The static block loads it once, and saveOpened writes it back
   * after each open or build so reopenExtensions can restore the same jars later.
   */
  private static Properties s_opened = new Properties();
  static {
    // The dispatcher sees every key event in the application before the focused component does. It
    // acts only on key presses while some console is registered in s_stepping, and it always
    // returns false, so the key still reaches its normal target.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
        new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
              if (s_stepping != null && e.getID() == KeyEvent.KEY_PRESSED) {
                // F9 repeats resumeDebug's steps on the stepping console: resume remotely, clear
                // highlights, threads, stack, output, evaluation text and variables, then disable
                // the stepping controls until the next breakpoint hit enables them again.
                if (e.getKeyCode() == KeyEvent.VK_F9) {
                  try {
                    s_stepping.m_dc.resume(s_stepping.m_debuggedAgent);
                    s_stepping.m_input.removeAllLineHighlights();
                    s_stepping.m_threads.removeAllItems();
                    s_stepping.m_stack.setModel(new DefaultListModel());
                    s_stepping.m_output.setText("");
                    s_stepping.m_invokeTree.setText("");
                    DefaultTreeModel model = (DefaultTreeModel)s_stepping.m_varTree.getModel();
                    model.setRoot(new DefaultMutableTreeNode());
                    model.reload();
                    s_stepping.m_resumeDebug.setEnabled(false);
                    s_stepping.m_stepInto.setEnabled(false);
                    s_stepping.m_stepOver.setEnabled(false);
                    s_stepping.m_stepOut.setEnabled(false);
                    s_stepping.m_eval.setEnabled(false);
                  } catch (JMSInvocationException e1) {
                    s_stepping.m_mainConsole.onConsoleException(e1);
                  }
                }
                // The step shortcuts check the matching button's enabled state, so they do nothing
                // unless execution is paused at a breakpoint. Codes 1, 2 and 3 are the same values
                // the step buttons pass to step.
                if (e.getKeyCode() == KeyEvent.VK_F7) {
                  if (s_stepping.m_stepInto.isEnabled()) {
                    s_stepping.step(1);
                  }
                }
                if (e.getKeyCode() == KeyEvent.VK_F8 && !e.isShiftDown()) {
                  if (s_stepping.m_stepOver.isEnabled()) {
                    s_stepping.step(2);
                  }
                }
                // Shift separates step out from step over, since both use F8.
                if (e.getKeyCode() == KeyEvent.VK_F8 && e.isShiftDown()) {
                  if (s_stepping.m_stepOut.isEnabled()) {
                    s_stepping.step(3);
                  }
                }
              }
              return false;
            }});
    // Restores the remembered jar list during class initialisation, before any console exists, so
    // reopenExtensions can read it.
    loadOpened();
    // Source reloading runs on its own thread so class initialisation does not wait for it. An
    // IOException here is only printed.
    new Thread() {
      public void run() {
        try {
          Log.getLogger().info("Loading sources...");
          ExtensionManager.reloadSources();
          Log.getLogger().info("Loaded sources");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }}.start();        
  }
  
  
  
  /**
   * Factory used by display, createNewExtension, runDebugPFExtension and reopenExtensions. The
   * order is construct, then setup so the helpers can be used at once, then add to the navigation
   * entry console's desktop, then register in that console's code-console list, which the
   * Extensions button's menu reads.
   */
  public  static  CodeConsole       newConsole( AgentConsole mainConsole,
                                                IAgentInfo info,
                                                Dimension dimension,
                                                Point location) {
    CodeConsole cc = new CodeConsole(mainConsole, info, dimension, location);
    cc.setup();
    
    final ManagementConsole mc = NavEntry.getNavEntry(info).getConsole();
    mc.getDesktop().add(cc);
    // On closing, the frame stops its debug session, unregisters from the shared DebuggingClient
    // so it gets no further breakpoint callbacks, and leaves the console list so the Extensions
    // menu stops offering it.
    cc.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosing(InternalFrameEvent e) {
        cc.stopDebug();
        cc.m_dc.removeListener(cc);
        mc.getCodeConsoles().remove(cc);
      }});
    mc.getCodeConsoles().add(cc);
    return cc;
  }
  
  
  /**
   * Makes setup run only once. getInput and getOutput call setup on every access, and
   * onAgentOnline ignores events until this flag is true.
   */
  private boolean m_setup;
  /**
   * Name used in menus and toString. propertyChange replaces it with the simple name of the first
   * type in each parse, and the frame title follows it.
   */
  private String m_name = "Extension Unknown";
  private AgentConsole m_mainConsole;
  private IAgentInfo m_info;
  private Dimension m_dimension;
  private Point m_location;
  private JButton m_viewCode = new JButton(CODE_ICON);
  /**
   * Shared client taken from the AgentClient singleton. Every console uses the same instance,
   * which is why onBreakPointHit filters hits by the guid of its own debugged agent.
   */
  private DebuggingClient m_dc = AgentClient.getInstance().getDebuggingClient();
  /**
   * Agent of the active debug session, or null when none is running. Breakpoint, thread-dump and
   * file-switch code fall back to the main console's selected agent while this is null.
   */
  private IAgentInfo m_debuggedAgent;
  
  /**
   * Maps a slash-separated source path such as a/b/Foo.java to its leaf node, so a stack frame's
   * or breakpoint's file can be selected in the tree. loadLibrariesSources and makeExtensionNode
   * add entries; nothing removes them, so a later put for the same path replaces the old node.
   */
  private Map<String, FileTreeNode> m_treeLookup = new HashMap<String, FileTreeNode>();
  
  /**
   * Roots of the two project tree sections. Their string user objects are the markers that the
   * cell renderer checks for.
   */
  private DefaultMutableTreeNode m_extSrc = new DefaultMutableTreeNode("_ext");
  private DefaultMutableTreeNode m_jarSrc = new DefaultMutableTreeNode("_src");

  /**
   * File paths that the back and forward buttons move through, with m_historyIndex pointing at the
   * current entry.
   */
  private Stack m_history = new Stack();
  private int m_historyIndex = 0;
  
  /**
   * The four numbered step buttons. startDebug disables all four and stopDebug enables them again.
   */
  private JButton m_write = new JButton("1. Create", NEW_EXTENSION_ICON); // write
  private JButton m_build = new JButton("2. Build", BUILD_ICON);
  private JButton m_upload = new JButton("3. Upload", UPLOAD_ICON);
  private JButton m_debug = new JButton("4. Debug", DEBUG_ICON);
  private JButton m_patch = new JButton(PATCH_ICON);
  
  /**
   * Last opened and last built extension files. upload preselects one of them so the chooser can
   * be skipped; edit and multi-upload start their chooser at m_lastBuilt.
   */
  private File m_lastOpened;
  private File m_lastBuilt;
  
  
  private JSplitPane m_contentPane;
  private JSplitPane m_inputPane;
  
  /**
   * Source editor. Its text is saved into the previously selected file node each time the project
   * tree selection changes.
   */
  private RSyntaxTextArea m_input = new RSyntaxTextArea() {
    /**
     * Disables tooltips in the editor.
     */
    public String getToolTipText(MouseEvent e) {
      return null;
    }
  };
  
  
  
  /**
   * The gutter of this scroll pane holds the icon row header at child index 2. Several methods
   * fetch that child to read, toggle or clear breakpoint bookmarks.
   */
  private RTextScrollPane m_inputsp  = new RTextScrollPane(m_input);
  private RSyntaxTextArea m_output = new RSyntaxTextArea();
  /**
   * Java language support. It is installed on the editor for Java sources and uninstalled for .NET
   * sources. makeInputPane also registers it as the source of parse events for propertyChange.
   */
  private JavaLanguageSupport m_jls;
  /**
   * Bottom bar listing parser notices. It stays hidden while the current compilation unit has
   * none.
   */
  private JToolBar m_noticesArea = new JToolBar();
  private JLabel m_noticesLabel = new JLabel();
  private JTabbedPane m_outputTabs = new JTabbedPane();
  private JTree m_projectTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
  private JList m_stack = new JList();
  private JComboBox m_threads = new JComboBox();
  /**
   * Variable tree. Each variable node gets one empty placeholder child so it shows an expander,
   * and the real members are fetched from the agent the first time it expands.
   */
  private JTree m_varTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
  private JTextField m_expression = new JTextField();
  private JButton m_eval = new JButton(EVAL_ICON);
  /**
   * Read-only XML-styled view that shows the result of evaluating m_expression at the selected
   * stack depth, or the exception text when evaluation fails.
   */
  private RSyntaxTextArea m_invokeTree = new RSyntaxTextArea();
  
  private JButton m_startDebug = new JButton(START_DEBUG_ICON);
  private JButton m_stopDebug = new JButton(STOP_DEBUG_ICON);
  private JButton m_resumeDebug = new JButton(RESUME_DEBUG_ICON);
  private JButton m_stepInto = new JButton(STEP_INTO_ICON);
  private JButton m_stepOver = new JButton(STEP_OVER_ICON);
  private JButton m_stepOut = new JButton(STEP_OUT_ICON);
  private JButton m_clearBps = new JButton(BREAK_CLEAR_ICON);
  private JButton m_threadDump = new JButton(THREADS_ICON);
  
  private JButton m_attachSources = new JButton(ATTACH_SOURCES_ICON);
  private JButton m_plus = new JButton(PLUS_ICON);
  private JButton m_minus = new JButton(MINUS_ICON);
  private JButton m_back = new JButton(BACK_ICON);
  private JButton m_reload = new JButton(REFRESH_ICON);
  private JButton m_forward = new JButton(FORWARD_ICON);
  
  private JLabel m_debugLabel = new JLabel();

  /**
   * Builds only the Extensions launcher button; setup builds the frame's contents later. The frame
   * registers with the DebuggingClient here, so even a frame that is never shown receives
   * callbacks, which onBreakPointHit ignores while m_debuggedAgent is null.
   */
  public CodeConsole(AgentConsole mainConsole, 
                     IAgentInfo info, 
                     Dimension dimension,
                     Point location) {
    super("Extension Unknown", true, true, true, true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    m_mainConsole = mainConsole;
    m_info = info;
    m_dimension = dimension;
    m_location = location;
    m_dc.addListener(this);
    
    m_viewCode.setToolTipText("Show Extensions Window");
    m_viewCode.setText("Extensions");
    m_viewCode.setVerticalTextPosition(SwingConstants.BOTTOM);
    m_viewCode.setHorizontalTextPosition(SwingConstants.CENTER);
    // When the selected navigation console has no code consoles, the button opens a new one
    // directly. Otherwise it pops up a menu whose first item opens a new console and whose other
    // items each bring an existing console to front, deiconified and selected.
    m_viewCode.addActionListener(new ActionListener () {
      public void actionPerformed(ActionEvent ev) {
        ManagementConsole mc = NavEntry.getSelectedConsole();
        if (mc.getCodeConsoles().isEmpty()) {
          display();
        } else {
          JPopupMenu consoleMenu = new JPopupMenu();
          JMenuItem lmi2 = new JMenuItem("Extensions");
          lmi2.setIcon(CODE_ICON);
          lmi2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              display();
            }});
          consoleMenu.add(lmi2);
          for (final CodeConsole cc : mc.getCodeConsoles()) {
            JMenuItem lmid = new JMenuItem(cc.getName());
            lmid.setIcon(CODE_ICON);
            lmid.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent ev) {
                try {
                  cc.setVisible(true);
                  cc.toFront();
                  cc.setSelected(true);
                  cc.setIcon(false);
                } catch (PropertyVetoException e) {}
              }});
            consoleMenu.add(lmid);
          }
          if (!consoleMenu.isVisible()) {
            consoleMenu.show(m_viewCode, 0, m_viewCode.getHeight());
            consoleMenu.setVisible(true);
          } else {
            consoleMenu.setVisible(false);
          }
        }
      }});
  }
  
  /**
   * Builds the whole frame once and shows it before the layout is filled in. The final layout puts
   * the toolbar on top, a vertical split of the editor pane over the output tabs in the centre,
   * and the notices bar at the bottom.
   */
  public void setup() {
    if (m_setup) return;
    m_setup = true;
    setFrameIcon(NO_ICON);
    setSize(m_dimension);
    
    setVisible(true);
    setLocation(m_location);
    
    m_output.setAntiAliasingEnabled(true);
    m_output.setEditable(false);
    RTextScrollPane outputsp = new RTextScrollPane(m_output);
    
    // Evaluation panel: the expression field with its button on top, and the result view, with
    // fold indicators, below.
    JPanel invokePanel = new JPanel(new BorderLayout());
    invokePanel.setMinimumSize(new Dimension(0, 0));
    JPanel invTb = new JPanel(new BorderLayout());
    invTb.add(m_expression, BorderLayout.CENTER);
    invTb.add(m_eval, BorderLayout.EAST);
    invokePanel.add(invTb, BorderLayout.NORTH);
    m_invokeTree.setSyntaxEditingStyle("text/xml");
    m_invokeTree.setEditable(false);
    RTextScrollPane isp = new RTextScrollPane(m_invokeTree);
    isp.setFoldIndicatorEnabled(true);
    invokePanel.add(isp, BorderLayout.CENTER);
    
    // Debug tab layout: the thread selector above the stack list on the left, the variable tree
    // and evaluator on the right, and the vertical debug toolbar at the far left.
    JPanel threadAndStack = new JPanel(new BorderLayout());
    threadAndStack.add(m_threads, BorderLayout.PAGE_START);
    threadAndStack.add(new JScrollPane(m_stack), BorderLayout.CENTER);
    
    JSplitPane varAndInvoke = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
        new JScrollPane(m_varTree), 
        invokePanel);
    varAndInvoke.setDividerLocation(400);
    
    JSplitPane debugsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                           threadAndStack,
                                           varAndInvoke);
    debugsplit.setDividerLocation(400);
    
    JPanel tpAndDebug = new JPanel(new BorderLayout());
    JToolBar dbgTb = new JToolBar(SwingConstants.VERTICAL);
    dbgTb.setFloatable(false);
    dbgTb.add(m_startDebug);
    dbgTb.add(m_resumeDebug);
    dbgTb.add(m_stopDebug);
    dbgTb.add(m_stepInto);
    dbgTb.add(m_stepOver);
    dbgTb.add(m_stepOut);
    dbgTb.add(m_clearBps);
    dbgTb.add(m_threadDump);
    tpAndDebug.add(m_debugLabel, BorderLayout.PAGE_START);
    tpAndDebug.add(dbgTb, BorderLayout.WEST);
    tpAndDebug.add(debugsplit, BorderLayout.CENTER);
    
    m_outputTabs.setTabPlacement(SwingConstants.BOTTOM);
    m_outputTabs.add("Console", outputsp);
    m_outputTabs.add("Debug", tpAndDebug);
    m_outputTabs.setMinimumSize(new Dimension(0, 0));
    
    // Fills the project tree with its two sections and the library sources before makeInputPane
    // wraps the tree in the Project tab.
    makeProjectTree();

    m_contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
      makeInputPane(), m_outputTabs);
    // A resize weight of 1 gives all extra height to the editor, and the large divider location
    // pushes the output tabs to the bottom until showConsole or showDebug opens them.
    m_contentPane.setResizeWeight(1.0);
    m_contentPane.setDividerLocation(1000);
    
    m_noticesArea.add(m_noticesLabel);
    m_noticesArea.setFloatable(false);
    m_noticesArea.setVisible(false);
    m_noticesLabel.setForeground(Color.RED);
    
    add(setupToolbar(), BorderLayout.PAGE_START);
    add(m_contentPane, BorderLayout.CENTER);
    add(m_noticesArea, BorderLayout.PAGE_END);
  }
  
  public String getName() {
    return m_name;
  }

  /**
   * Builds the numbered step bar. Step 1 opens a popup of templates (Java or .NET agent extension,
   * server VSE variants, broker extension) plus opening an existing jar or dll. Each template item
   * asks before overwriting non-blank editor text, sets the syntax style, installs or uninstalls
   * the Java support, and replaces the extension section with one Unknown file that holds the
   * template.
   */
  private JComponent setupToolbar() {
    JPanel tb = new JPanel(new FlowLayout());
    
    /**
     * Select transaction or vse
     */
    final JPopupMenu transOrVseMenu = new JPopupMenu();
    JMenu mi1 = new JMenu("Pathfinder Extension"); // Write new extension
    mi1.setIcon(TRANSACTIONS_ICON);
    JMenuItem mi1j = new JMenuItem("Java");
    mi1j.setIcon(JAVA_SERVER_ICON);
    mi1j.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        // Java templates need the Java support installed for parsing and completion; the .NET item
        // below uninstalls it instead.
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.install(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", ExtensionTemplates.getPFAGENT());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    JMenuItem mi1dn = new JMenuItem(".NET");
    mi1dn.setIcon(DN_SERVER_ICON);
    mi1dn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        getInput().setSyntaxEditingStyle("text/cs");
        m_jls.uninstall(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.cs", ExtensionTemplates2.getPFAGENT());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    mi1.add(mi1j);
    mi1.add(mi1dn);
    
    JMenu mi2 = new JMenu("Server VSE Extension");
    mi2.setIcon(VSE_ICON);
    JMenuItem mi2j = new JMenuItem("Java");
    mi2j.setIcon(JAVA_SERVER_ICON);
    mi2j.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.install(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", ExtensionTemplates.getVSEAGENT());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    JMenuItem mi2jdbc = new JMenuItem("JDBC");
    mi2jdbc.setIcon(VSE_DB_ICON);
    mi2jdbc.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.install(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", ExtensionTemplates.getVSEJDBC());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    JMenuItem mi2dn = new JMenuItem(".NET");
    mi2dn.setIcon(DN_SERVER_ICON);
    mi2dn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.uninstall(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", ExtensionTemplates2.getVSEAGENT());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    mi2.add(mi2j);
    mi2.add(mi2jdbc);
    mi2.add(mi2dn);
    
    JMenuItem mi3 = new JMenuItem("Broker Extension");
    mi3.setIcon(BROKER_ICON);
    mi3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getInput().getText().trim().length() > 0) {
          int ret = JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?",
              "Confirmation Required", JOptionPane.YES_NO_OPTION);  
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
        }
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.install(m_input);
        makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", ExtensionTemplates.getPFBROKER());
        getOutput().setText("Modify the code above and proceed to Step 2. Build.");
        transOrVseMenu.setVisible(false);
        showOutline();
      }});
    JMenuItem mi4 = new JMenuItem("Edit Extension"); // Open existing
    mi4.setIcon(WRITE_ICON);
    mi4.setToolTipText("Open and Edit an existing extension from the local file system");
    mi4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // The filter accepts directories, every dll, and only those jars whose manifest names an
         // Agent-Extension or Broker-Extension class. Jars without a manifest or that fail to open
         // are hidden.
         JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
         chooser.setDialogTitle("Choose an Agent or Broker extension");
         chooser.setAcceptAllFileFilterUsed(false);
         chooser. addChoosableFileFilter(new FileFilter() {
           public boolean accept(File file) {
             if (file.isDirectory()) { return true; }
             if (file.getName().endsWith(".dll")) {
               return true;
             } else if (file.getName().endsWith(".jar")) {
               try (JarFile jar = new JarFile(file)) {
                 String key = null;
                 if (jar.getManifest() == null) {
                   return false;
                 }
                 key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
                 if (key == null) {
                   key = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
                 }
                 if (key == null) {
                   return false;
                 }
                 return true;
               } catch (IOException ioe) {
                 return false;
               }
             } else {
               return false;
             }
           }
           public String getDescription() { return "Agent or Broker Extension jars"; }});
         chooser.setAcceptAllFileFilterUsed(false);
         // The chooser starts at the last built file, if there is one.
         chooser.setSelectedFile(m_lastBuilt);
         int ret = chooser.showDialog(CodeConsole.this, "Choose file");
         if (ret == JFileChooser.APPROVE_OPTION) {
           openExtension(chooser.getSelectedFile());
         }
              
      }});
    
    
    transOrVseMenu.add(mi1);
    transOrVseMenu.add(mi2);
    transOrVseMenu.add(mi3);
    transOrVseMenu.add(mi4);

    m_write.setToolTipText("Write an agent extension");
    // Clicking Create toggles the popup, so a second click hides it again.
    m_write.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!transOrVseMenu.isVisible()) {
          transOrVseMenu.show(m_write, 0, m_write.getHeight());
          transOrVseMenu.setVisible(true);
        } else {
          transOrVseMenu.setVisible(false);
        }
      }});
    m_build.setToolTipText("Build a jar file to run as an agent extension");
    m_build.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        buildExt();
      }});
    m_upload.setToolTipText("Upload a jar file to run as an agent extension (CTRL+Click for multi-upload)");
    m_upload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Ctrl+click lets the user pick several agents and uploads to all of them on a new thread,
        // because multiUpload waits for every upload to finish. An empty selection cancels.
        if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
          Set<IAgentInfo> infos = MultiAgentDialog.display(m_upload);
          if (infos.isEmpty()) {
            return;
          }
          new Thread() {
            public void run () {
              multiUpload(infos);
            }
          }.start();
        } else {
          upload();
        }
      }});
    // The Debug step starts a session on the selected agent and switches to the Debug tab only
    // when the session started.
    m_debug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (startDebug(null)) {
          showDebug();
        }
      }});
    
    tb.add(new JLabel("  Steps:  "));
    tb.add(m_write);
    tb.add(new JLabel("  "));
    tb.add(new JLabel(NEXT_ICON));
    tb.add(new JLabel("  "));
    tb.add(m_build);
    tb.add(new JLabel("  "));
    tb.add(new JLabel(NEXT_ICON));
    tb.add(new JLabel("  "));
    tb.add(m_upload);
    tb.add(new JLabel("  "));
    tb.add(new JLabel(NEXT_ICON));
    tb.add(new JLabel("  "));
    tb.add(m_debug);
    // The button starts enabled only for a selected debuggable agent; onAgentOnline keeps it up to
    // date afterwards.
    m_debug.setEnabled(m_mainConsole.getSelectedAgent() != null && m_mainConsole.getSelectedAgent().isDebuggable());
    
    tb.setBorder(null);
    return tb;
  }

  /**
   * Sets up the project tree: a hidden root holding the extension and library sections, a renderer
   * keyed on the section markers and leaf state, and a selection listener that swaps editor
   * content between files.
   */
  private JTree makeProjectTree() {
    m_projectTree.setRootVisible(false);
    DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
    root.add(m_extSrc);
    root.add(m_jarSrc);
    
    loadLibrariesSources();

    m_projectTree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, 
          Object value, boolean sel,
          boolean expanded, boolean leaf, int row,
          boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        Object uo = node.getUserObject();
        // The two section roots get fixed labels and icons in place of their marker strings. Other
        // inner nodes are drawn as packages and leaves as classes, labelled by toString, which
        // ActiveFile trims to the simple name.
        if ("_ext".equals(uo)) {
          setText("Extension Source");
          setIcon(PACKAGE_ICON);
        } else if ("_src".equals(uo)) {
          setText("Libraries Source");
          setIcon(JAR_SRC_ICON);
        } else if (uo != null && ! leaf) {
          setText(uo.toString());
          setIcon(PKG_FOLDER_ICON);
        } else if (uo != null && leaf) {
          setText(uo.toString());
          setIcon(CLASSES_ICON);
        }
        return this;
      }});
    
    // On a selection change, the editor text is saved into the old file, then the new file is
    // loaded. The editor is rewritten only when the text differs, which keeps the caret and
    // bookmarks when the same content is reselected.
    m_projectTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        m_patch.setEnabled(false);
        m_reload.setEnabled(false);
        DefaultMutableTreeNode oldNode = (DefaultMutableTreeNode)
                                          (e.getOldLeadSelectionPath() != null ?
                                           e.getOldLeadSelectionPath().getLastPathComponent() : 
                                           null);
        DefaultMutableTreeNode newNode = (DefaultMutableTreeNode)
                                          (e.getNewLeadSelectionPath() != null ? 
                                           e.getNewLeadSelectionPath().getLastPathComponent() :
                                           null);
        // Saving comes first; otherwise edits made since the last switch would be lost when the
        // next file's code replaces the editor text.
        if (oldNode instanceof FileTreeNode) {
          ActiveFile oldFile = ((FileTreeNode)oldNode).getActiveFile();
          oldFile.setCode(m_input.getText());
        }
        if (newNode instanceof FileTreeNode) {
          ActiveFile newFile = ((FileTreeNode)newNode).getActiveFile();
          if (! newFile.getCode().equals(m_input.getText())) {
            m_input.setText(newFile.getCode());
            m_input.setCaretPosition(0);
            IconRowHeader irh = (IconRowHeader)m_inputsp.getGutter().getComponent(2);
            irh.removeAllTrackingIcons();
            IAgentInfo info = m_debuggedAgent != null ? m_debuggedAgent : m_mainConsole.getSelectedAgent();
            if (info != null) {
              for (BreakPointInfo bpc : m_dc.getBreakPoints(info)) {
                if (bpc.getFile().equals(newFile.getFileName())) {
                  try {
                    irh.toggleBookmark(bpc.getLineNo() - 1);
                  } catch (BadLocationException e1) {}
                }
              }
            }
          }
          // Patch is enabled for any file node, whether it is an extension or a library source.
          m_patch.setEnabled(true);
          Object[] path = e.getNewLeadSelectionPath().getPath();
          if (path != null && path.length > 1 && "_ext".equals(path[1]) && !"Unknown".equals(path[path.length - 1])) {
            m_reload.setEnabled(true);
          }
        }
      }});
    model.reload();
    return m_projectTree;
  }

  /**
   * Rebuilds the library section from ExtensionManager's file names: one package node per
   * directory prefix and one FileTreeNode per file. For a/b/C.java the loop visits the prefixes a
   * and a/b, making nodes named a and b. tmpMap is keyed by the full prefix, so files in the same
   * package share those nodes.
   */
  private void loadLibrariesSources() {
    m_jarSrc.removeAllChildren();
    Map<String, DefaultMutableTreeNode> tmpMap = new HashMap<String, DefaultMutableTreeNode>();
    for (String file : ExtensionManager.getFileNames()) {
      DefaultMutableTreeNode parentPkg = m_jarSrc;
      for (int slashIdx = file.indexOf("/"); 
          slashIdx != -1; 
          slashIdx = file.indexOf("/", slashIdx + 1)) {
        String partial = file.substring(0, slashIdx);
        int lastSlashIdx = partial.lastIndexOf("/");
        String name = (lastSlashIdx != -1 ? partial.substring(lastSlashIdx + 1) : partial);
        DefaultMutableTreeNode pkg = tmpMap.get(partial);
        if (pkg == null) {
          tmpMap.put(partial, pkg = new DefaultMutableTreeNode(name));
          parentPkg.add(pkg);
        }
        parentPkg = pkg;
      }
      // Each file's source is read from ExtensionManager once, when the tree is built; edits are
      // kept in the ActiveFile, not written back.
      ActiveFile af = new ActiveFile(file, ExtensionManager.getSource(file));
      FileTreeNode leaf = new FileTreeNode(af);
      parentPkg.add(leaf);
      m_treeLookup.put(file, leaf);
    }
    // Expands every node under the library section, recursively.
    expandNode(m_projectTree, new TreePath(new Object[]{m_jarSrc.getParent(), m_jarSrc}), true);
  }
  
  /**
   * Replaces the extension section with a single file. Package nodes are matched by name among the
   * existing children while the path is walked. The model is reloaded before the leaf is selected
   * so the new nodes exist in the view.
   */
  private void makeExtensionNode(String file, 
                                 String code) {
    m_extSrc.removeAllChildren();
    DefaultMutableTreeNode parentPkg = m_extSrc;
    for (int slashIdx = file.indexOf("/"); 
        slashIdx != -1; 
        slashIdx = file.indexOf("/", slashIdx + 1)) {
      String partial = file.substring(0, slashIdx);
      int lastSlashIdx = partial.lastIndexOf("/");
      String name = (lastSlashIdx != -1 ? partial.substring(lastSlashIdx + 1) : partial);
      DefaultMutableTreeNode pkg = null;
      for (int i = 0; i < parentPkg.getChildCount(); i++) {
        DefaultMutableTreeNode cpkg = (DefaultMutableTreeNode)parentPkg.getChildAt(i);
        if (name.equals(cpkg.getUserObject())) {
          pkg = cpkg;
          break;
        }
      }
      if (pkg == null) {
        pkg = new DefaultMutableTreeNode(name);
        parentPkg.add(pkg);
      }
      parentPkg = pkg;
    }
    ActiveFile af = new ActiveFile(file, code);
    FileTreeNode leaf = new FileTreeNode(af);
    parentPkg.add(leaf);
    m_treeLookup.put(file, leaf);
    DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
    model.reload();
    expandNode(m_projectTree, new TreePath(new Object[]{m_extSrc.getParent(), m_extSrc}), true);
    // Selecting the leaf fires the tree selection listener, which saves the previously selected
    // file's text and then puts this code into the editor.
    m_projectTree.setSelectionPath(leaf.getTreePath());
  }

  /**
   * Expands or collapses the given path and then every descendant, depth first, so each parent is
   * handled before its children.
   */
  private void expandNode(JTree tree, TreePath path, boolean expand) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    if (expand) {
      tree.expandPath(path);
    } else {
      tree.collapsePath(path);
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      expandNode(tree, path.pathByAddingChild(node.getChildAt(i)), expand);
    }
  }

  /**
   * Builds the editor with its gutter, theme, Java support and completions, the Project and
   * Outline tabs with their toolbar, and the handlers for every debugger control. It returns the
   * horizontal split of the tabs and the editor.
   */
  private JSplitPane makeInputPane() {
    m_input.setSyntaxEditingStyle("text/java");
    m_input.setCodeFoldingEnabled(true);
    m_input.setAntiAliasingEnabled(true);
    m_input.setHyperlinksEnabled(true);
    m_input.addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent e) {
      }});
    m_inputsp.setFoldIndicatorEnabled(true);
    m_inputsp.setIconRowHeaderEnabled(true);
    m_inputsp.getGutter().setBookmarkingEnabled(true);
    m_inputsp.getGutter().setBookmarkIcon(BREAK_ICON);
    try {
      // If the theme cannot be loaded, the failure is ignored and the editor keeps its default
      // colours.
      Theme theme = Theme.load(getClass().getResourceAsStream("/com/obvelor/lisa/remote/devconsole/resources/vs.xml"));
      theme.apply(m_input);
    } catch (IOException e) {}

    LanguageSupport support = LanguageSupportFactory.get().getSupportFor("text/java");
    m_jls = (JavaLanguageSupport)support;
    // Completion classpath: the running JRE, plus either the DevConsole jar from the agent dir,
    // which also serves as its own source zip, or, when running as an applet without that jar, a
    // fixed list of the agent API classes.
    try {
      m_jls.getJarManager().addCurrentJreClassFileSource();
      LibraryInfo jli = null;
      File jar = new File(FileUtils.getAgentDir() + File.separator + "DevConsole.jar");
      if (jar.exists()) {
        jli = new JarLibraryInfo(jar, new ZipSourceLocation(jar));
      } else if (AgentConsole.isApplet()) {
        List<String> classes = new ArrayList<String>();
        classes.add(IAgentInfo.class.getName());
        classes.add(Agent.class.getName());
        classes.add(Rules.class.getName());
        classes.add(AbstractInterceptor.class.getName());
        classes.add(AbstractVSEInterceptor.class.getName());
        classes.add(TransactionFrame.class.getName());
        classes.add(VSEFrame.class.getName());
        classes.add(ConnectionInfo.class.getName());
        classes.add(StatementInfo.class.getName());
        classes.add(MultiDataSet.class.getName());
        classes.add(DataSet.class.getName());
        
        jli = new ClasspathLibraryInfo(classes);
      }
      if (jli != null) {
        m_jls.getJarManager().addClassFileSource(jli);
      }
      m_jls.install(m_input);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    // Shorthand completions expand short keys such as sout into a call prefix. The log shorthands
    // insert calls on an m_logger field, which the extension source has to declare.
    DefaultCompletionProvider provider = new DefaultCompletionProvider();
    provider.addCompletion(new ShorthandCompletion(provider, "sout",
                                                   "System.out.println(", "System.out.println"));
    provider.addCompletion(new ShorthandCompletion(provider, "serr",
                                                    "System.err.println(", "System.err.println"));
    provider.addCompletion(new ShorthandCompletion(provider, "ld",
                                          "m_logger.debug(", "log debug"));
    provider.addCompletion(new ShorthandCompletion(provider, "li",
        "m_logger.info(", "log info"));
    provider.addCompletion(new ShorthandCompletion(provider, "lw",
        "m_logger.warn(", "log warn"));
    provider.addCompletion(new ShorthandCompletion(provider, "le",
        "m_logger.error(", "log error"));
    provider.addCompletion(new ShorthandCompletion(provider, "icme",
        "if (clazz.equals(\"\") && method.equals(\"\")) {", "class+method equals"));
    AutoCompletion ac = new AutoCompletion(provider);
    ac.install(m_input);
    
    // Each new parse of the editor reaches propertyChange, which updates the title, the file name
    // and the notices bar.
    final JavaParser parser = m_jls.getParser(m_input);
    if (parser != null) {
      parser.addPropertyChangeListener("CompilationUnit", this);
    }
    // A gutter click is mirrored to the agent. The click offset is mapped to a 1-based line; if a
    // bookmark is found on that line when this listener runs, a breakpoint is set, otherwise the
    // breakpoint is cleared.
    IconRowHeader irh = (IconRowHeader)m_inputsp.getGutter().getComponent(2);
    irh.addMouseListener(new MouseAdapter() {
      public void 
        mousePressed(MouseEvent e) {
        int offset = m_input.viewToModel(e.getPoint());
        int line = 0;
        try {
          // viewToModel returns -1 when the point maps to no position; the line then stays 0 and
          // the click is ignored.
          line = offset > -1 ? m_input.getLineOfOffset(offset) + 1 : 0;
        } catch (BadLocationException e1) {}
        if (line > 0) {
          boolean set = false;
          GutterIconInfo[] bookmarks = irh.getBookmarks();
          int eline = 0;
          for (int j = 0; j < bookmarks.length; j++) {
            int markOffset = bookmarks[j].getMarkedOffset();
            try {
              eline = markOffset > -1 ? m_input.getLineOfOffset(markOffset) + 1 : 0;
            } catch (BadLocationException e1) {}
            if (line == eline) {
              set = true;
              break;
            }
          }
          CompilationUnit cu = parser.getCompilationUnit();
          // offset still holds the click offset, and it is passed on as the place to look up the
          // class and method.
          BreakPointInfo bp = computeBreakPoint(cu, offset, line);
          try {
            IAgentInfo info = m_debuggedAgent != null ? m_debuggedAgent : m_mainConsole.getSelectedAgent();
            // Nothing is sent when computeBreakPoint finds no enclosing method or member at the
            // click.
            if (set && bp != null) {
              m_dc.setBreakPoint(info, bp);
            }
            if (! set && bp != null) {
              m_dc.clearBreakPoint(info, bp);
            }
          } catch(JMSInvocationException ex) {
            m_mainConsole.onConsoleException(ex);
          }
        }
      }
    });
    Dialogs.installDialogs(m_input);
    
    // The Outline tab follows the editor's parse results.
    JavaOutlineTree jot = new JavaOutlineTree(true);
    jot.listenTo(m_input);
    
    m_plus.setToolTipText("Add Extension Source");
    m_plus.setEnabled(false); 
    m_plus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        
      }});
    m_minus.setToolTipText("Remove Extension Source");
    m_minus.setEnabled(false); 
    m_minus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        
      }});
    m_attachSources.setToolTipText("Attach Sources");
    // Copies the chosen zip into the agent dir, then reloads ExtensionManager's sources and
    // rebuilds the library section. The selection is saved first and restored afterwards because
    // reloading the model resets the tree's view state.
    m_attachSources.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
        chooser.setDialogTitle("Choose a zip file containing sources");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser. addChoosableFileFilter(new FileFilter() {
          public boolean accept(File file) {
            return (file.isDirectory() || file.getName().endsWith(".zip"));
          }
          public String getDescription() { return "Source Code Zips"; }});
        int ret = chooser.showDialog(CodeConsole.this, "Choose file");
        if (ret == JFileChooser.APPROVE_OPTION) {
          try {
            File sourceFile = chooser.getSelectedFile();
            // The copy keeps the source file's name, so an existing file of that name in the agent
            // dir is overwritten.
            File destFile = new File(FileUtils.getAgentDir(), sourceFile.getName());
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // transferFrom copies source.size() bytes starting at position 0 into the
                // destination.
                destination.transferFrom(source, 0, source.size());
            }
            finally {
                if(source != null) {
                    source.close();
                }
                if(destination != null) {
                    destination.close();
                }
            }
            TreePath selected = m_projectTree.getSelectionPath();
            ExtensionManager.reloadSources();
            loadLibrariesSources();
            DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
            model.reload();
            m_projectTree.setSelectionPath(selected);
          } catch (IOException ioe) {
            m_mainConsole.onConsoleException(ioe);
          }
        }
      }});
    
    m_reload.setToolTipText("Reload this extension from the server");
    m_reload.setEnabled(false);
    // Requires an agent and a confirmation. It asks the agent for its directory, downloads the jar
    // named after the current class to a local file, opens it as an extension, and deletes the
    // download in the finally block, whether or not opening succeeded.
    m_reload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        IAgentInfo info = m_mainConsole.getSelectedAgent();
        if (! info.isAgent()) {
          JOptionPane.showMessageDialog(CodeConsole.this, "Please select a valid agent", "User action required", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (JOptionPane.showConfirmDialog(
                  CodeConsole.this, 
                  "Are you sure? This will overwrite your local changes.",
                  "Confirmation", 
                  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          return;
        }
        JavaParser parser = m_jls.getParser(m_input);
        CompilationUnit cu = parser.getCompilationUnit();
        // The class name comes from the first type in the current parse, so the jar on the agent
        // must be named after it, as jar() names the jars it builds.
        TypeDeclaration td = cu.getTypeDeclaration(0);
        String cn = td.getName();
          
        try {
          String agentDir = AgentClient.getInstance().getDiscoveryClient().getAgentDir(info);
          File ext = AgentClient.getInstance().getDiscoveryClient().getFile(info, agentDir + "/" + cn + ".jar", null);
          try {
            openExtension(ext);
          } finally {
            ext.delete();
          }
        } catch (Exception e1) {
          m_mainConsole.onConsoleException(e1);
        }
      }});

    m_patch.setToolTipText("Patch this class");
    m_patch.setEnabled(false);
    m_patch.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        buildPatch(m_mainConsole.getSelectedAgent());
      }});
    m_back.setToolTipText("Navigate back");
    m_back.setEnabled(false);
    // Moves one step back in m_history and selects that file's node, if the lookup still has it.
    // Forward mirrors this in the other direction.
    m_back.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_forward.setEnabled(true);
        m_historyIndex--;
        String file = (String)m_history.get(m_historyIndex);
        FileTreeNode leaf = m_treeLookup.get(file);
        if (leaf != null) {
          DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
          TreeNode[] nodes = model.getPathToRoot(leaf);
          TreePath path = new TreePath(nodes);
          m_projectTree.setExpandsSelectedPaths(true);
          m_projectTree.setSelectionPath(path);
        }
      }});
    m_forward.setToolTipText("Navigate forward");
    m_forward.setEnabled(false);
    m_forward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_back.setEnabled(true);
        m_historyIndex++;
        String file = (String)m_history.get(m_historyIndex);
        FileTreeNode leaf = m_treeLookup.get(file);
        if (leaf != null) {
          DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
          TreeNode[] nodes = model.getPathToRoot(leaf);
          TreePath path = new TreePath(nodes);
          m_projectTree.setExpandsSelectedPaths(true);
          m_projectTree.setSelectionPath(path);
        }
      }});
    
    JToolBar projectTb = new JToolBar();
    projectTb.setFloatable(false);
    projectTb.add(m_plus);
    projectTb.add(m_minus);
    projectTb.add(m_attachSources);
    projectTb.add(m_reload);
    projectTb.add(m_patch);
    projectTb.add(Box.createHorizontalGlue());
    projectTb.add(m_back);
    projectTb.add(m_forward);
    JPanel projectAndToolbar = new JPanel(new BorderLayout());
    projectAndToolbar.add(projectTb, BorderLayout.PAGE_START);
    projectAndToolbar.add(new JScrollPane(m_projectTree), BorderLayout.CENTER);
    
    JTabbedPane tabs = new JTabbedPane();
    tabs.setTabPlacement(SwingConstants.BOTTOM);
    tabs.addTab("Project", projectAndToolbar);
    tabs.addTab("Outline", new JScrollPane(jot));
    tabs.setMinimumSize(new Dimension(0, 0));
    
    m_inputPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, m_inputsp);
    // A divider location of 0 hides the Project and Outline tabs until showOutline moves it.
    m_inputPane.setDividerLocation(0);
    m_inputPane.setResizeWeight(0);
    
    m_threads.setMaximumRowCount(16);
    m_threads.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          ThreadInfo ti = (ThreadInfo)m_threads.getSelectedItem();
        }
      }});
    // Thread names longer than 100 characters are cut to 80 plus an ellipsis; the tooltip holds
    // the full name and stack. State codes 3, 2, 4, and 5 or 6 select the blocked, running,
    // waiting and sleeping icons, and any other code shows no icon.
    m_threads.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(
          JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof ThreadInfo) {
          ThreadInfo ti = (ThreadInfo)value;
          String display = ti.getName();
          if (display.length() > 100) {
            display = display.substring(0, 80) + "...";
          }
          setText(display);
          setToolTipText(ti.getName() + "\r\n" + ti.getStack());
          if (ti.getState() == 3) {
            setIcon(BLOCKED_ICON);
          } else if (ti.getState() == 2) {
            setIcon(RUNNING_ICON);
          } else if (ti.getState() == 4) {
            setIcon(WAITING_ICON);
          } else if (ti.getState() == 6 || ti.getState() == 5) {
            setIcon(SLEEPING_ICON);
          } else {
            setIcon(null);
          }
        }
        return this;
      }});
    // On a settled selection, fetches the stack view at that depth from the agent and rebuilds the
    // variable tree. If that frame's file is in the project tree, the file is selected, which
    // loads it, and the frame's line is highlighted.
    m_stack.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (! e.getValueIsAdjusting()) {
          int depth = m_stack.getSelectedIndex();
          if (depth > -1) {
            try {
              StackView view = m_dc.getStackView(m_debuggedAgent, depth);
              reloadVarTree(view, depth);
              if (depth < view.getDepth()) {
                StackFrameView sfv = (StackFrameView)view.getFrames().get(depth);
                String fileName = sfv.getFullFileName();
                DefaultMutableTreeNode leaf = m_treeLookup.get(fileName);
                if (leaf != null) {
                  DefaultTreeModel tmodel = (DefaultTreeModel)m_projectTree.getModel();
                  TreeNode[] nodes = tmodel.getPathToRoot(leaf);
                  TreePath path = new TreePath(nodes);
                  m_projectTree.setExpandsSelectedPaths(true);
                  m_projectTree.setSelectionPath(path);
                  if (sfv.getLineNo() > -1) {
                    try {
                      m_input.removeAllLineHighlights();
                      // The frame's line number is 1-based, so line N is highlighted at editor
                      // index N-1, and the caret goes to the start of the following line.
                      m_input.addLineHighlight(sfv.getLineNo() - 1, s_breakColor);
                      int offset = m_input.getLineStartOffset(sfv.getLineNo());
                      m_input.setCaretPosition(offset);
                    } catch (BadLocationException e1) {}
                  }
                }
              }
            } catch (JMSInvocationException e1) {
              m_mainConsole.onConsoleException(e1);
            }
          }
        }
      }
      
    });
    // Top-level variables, whose parent is the root, get icons for this, the static group,
    // arguments and locals. Deeper members get a static or an instance-field icon.
    m_varTree.setRootVisible(false);
    DefaultTreeCellRenderer r = new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, 
                                                    Object value, boolean sel,
                                                    boolean expanded, boolean leaf, int row,
                                                    boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof DefaultMutableTreeNode) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
          DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
          Object uo = node.getUserObject();
          if (uo instanceof StackFrameView.StackFrameVariable) {
            StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)uo;
            setText(var.getName() + " = " + var.getValue());
            if (parent.getParent() == null) {
              if (var.getName().equals("this")) {
                setIcon(THIS_ICON);
              } else if (var.getValue().equals("{static}")) {
                setIcon(STATIC_ICON);
              } else if (var.isArg()) {
                setIcon(ARG_ICON);
              } else {
                setIcon(LOCAL_ICON);
              }
            } else {
              if (var.isStatic()) {
                setIcon(STATIC_ICON);
              } else {
                setIcon(MEMBER_ICON);
              }
            }
          }
        }
        return this;
      }};
      // The default folder and leaf icons are blanked so that only the variable-kind icons show.
      r.setOpenIcon(NO_ICON);
      r.setClosedIcon(NO_ICON);
      r.setLeafIcon(NO_ICON);
    m_varTree.setCellRenderer(r);
    // Loads members on demand. A variable node with more than one child, or with one real child,
    // is already filled; only a node whose single child is the empty placeholder is fetched.
    m_varTree.addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent event)
          throws ExpandVetoException {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
        if (node.getUserObject() instanceof StackFrameView.StackFrameVariable) {
          if (node.getChildCount() > 1) {
            return;
          }
          if (node.getChildCount() == 1 && ((DefaultMutableTreeNode)node.getChildAt(0)).getUserObject() != null) {
            return;
          }
          // The dotted path is built from the node labels from the root down, skipping empty ones.
          // A label containing '[' removes the previous dot and appends from the bracket on, so
          // labels items and x[2] give items[2].
          StringBuilder javaPath = new StringBuilder();
          TreePath tp = event.getPath();
          for (int i = 0; i < tp.getPathCount(); i++) {
            String cp = tp.getPathComponent(i).toString();
            if (cp.length() > 0) {
              int bi = cp.indexOf("[");
              if (bi != -1) {
                javaPath.deleteCharAt(javaPath.length() - 1);
                cp = cp.substring(bi);
              }
              javaPath.append(cp).append(i < tp.getPathCount() - 1 ? "." : "");
            }
          }
          try {
            List<StackFrameView.StackFrameVariable> vars = m_dc.getMemberVariables(m_debuggedAgent, 
                m_stack.getSelectedIndex(),
                javaPath.toString());
            // The placeholder is replaced by the fetched members, and each member gets its own
            // placeholder so it can be expanded in turn.
            node.removeAllChildren();
            for (int i = 0; i < vars.size(); i++) {
              DefaultMutableTreeNode nvar = new DefaultMutableTreeNode(vars.get(i));
              nvar.add(new DefaultMutableTreeNode());
              node.add(nvar);
            }
          } catch (JMSInvocationException e) {
            m_mainConsole.onConsoleException(e);
          }
        }
      }
      public void treeWillCollapse(TreeExpansionEvent event)
          throws ExpandVetoException {
      }});
    // A double-click puts the selected variable's path into the expression field, built the same
    // way as for expansion, evaluates it at the selected stack depth, and shows the result or the
    // exception text.
    m_varTree.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_varTree.getSelectionPath().getLastPathComponent();
          if (node.getUserObject() instanceof StackFrameView.StackFrameVariable) {
            StringBuilder javaPath = new StringBuilder();
            TreePath tp = m_varTree.getSelectionPath();
            for (int i = 0; i < tp.getPathCount(); i++) {
              String cp = tp.getPathComponent(i).toString();
              if (cp.length() > 0) {
                int bi = cp.indexOf("[");
                if (bi != -1) {
                  javaPath.deleteCharAt(javaPath.length() - 1);
                  cp = cp.substring(bi);
                }
                javaPath.append(cp).append(i < tp.getPathCount() - 1 ? "." : "");
              }
            }
            m_expression.setText(javaPath.toString());
            try {
              m_invokeTree.setText(m_dc.evaluate(m_debuggedAgent, 
                                                 m_stack.getSelectedIndex(), 
                                                 m_expression.getText()));
            } catch (JMSInvocationException e1) {
              m_invokeTree.setText(e1.toString());
            }
            m_expression.requestFocusInWindow();
          }
        }
      }});
    m_eval.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          m_invokeTree.setText(m_dc.evaluate(m_debuggedAgent, 
                                             m_stack.getSelectedIndex(), 
                                             m_expression.getText()));
        } catch (JMSInvocationException e1) {
          m_invokeTree.setText(e1.toString());
        }
      }});
    // Enter evaluates only while the Eval button is enabled, which is only between a breakpoint
    // hit and the next step, resume or stop.
    m_expression.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && m_eval.isEnabled()) {
          try {
            m_invokeTree.setText(m_dc.evaluate(m_debuggedAgent, 
                                               m_stack.getSelectedIndex(), 
                                               m_expression.getText()));
          } catch (JMSInvocationException e1) {
            m_invokeTree.setText(e1.toString());
          }
        }
      }});
    m_stepInto.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        step(1);
      }});
    m_stepOver.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        step(2);
      }});
    m_stepOut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        step(3);
      }});
    m_clearBps.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        IAgentInfo info = m_debuggedAgent != null ? m_debuggedAgent : m_mainConsole.getSelectedAgent();
        try {
          // The request uses '*' for class, method and signature and -1 for the line, which the
          // button's tooltip describes as clearing all breakpoints. The gutter icons are removed
          // to match.
          m_dc.clearBreakPoint(info, new BreakPointInfo("*", "*", "*", -1));
          IconRowHeader irh = (IconRowHeader)m_inputsp.getGutter().getComponent(2);
          irh.removeAllTrackingIcons();
        } catch(JMSInvocationException ex) {
          m_mainConsole.onConsoleException(ex);
        }
      }});
    // Brings the main console's threads console to front, deiconified and selected, and reloads
    // it.
    m_threadDump.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        IAgentInfo info = m_debuggedAgent != null ? m_debuggedAgent : m_mainConsole.getSelectedAgent();
        ThreadsConsole tc = m_mainConsole.getThreadsConsole();
        try {
          tc.setVisible(true);
          tc.toFront();
          tc.setSelected(true);
          tc.setIcon(false);
          tc.reload();
        } catch (PropertyVetoException e1) {}
      }});
    // Initial debugger state: only Start is enabled. startDebug enables Stop, and a breakpoint hit
    // enables resume, the steps and evaluation.
    m_startDebug.setEnabled(true);
    m_resumeDebug.setEnabled(false);
    m_stopDebug.setEnabled(false);
    m_stepInto.setEnabled(false);
    m_stepOver.setEnabled(false);
    m_stepOut.setEnabled(false);
    m_eval.setEnabled(false);
    
    m_startDebug.setToolTipText("Start Debugging");
    m_resumeDebug.setToolTipText("Resume Execution (F9)");
    m_stopDebug.setToolTipText("Stop Debugging");
    m_stepInto.setToolTipText("Step Into (F7)");
    m_stepOver.setToolTipText("Step Over (F8)");
    m_stepOut.setToolTipText("Step Out (Shift + F8)");
    m_clearBps.setToolTipText("Clear All Breakpoints");
    m_threadDump.setToolTipText("Thread Dump");
    
    m_startDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        startDebug(null);
      }});
    m_resumeDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resumeDebug();
      }});
    m_stopDebug.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopDebug();
      }});
    
    return m_inputPane;
  }

  /**
   * Loads source from a jar or dll into the extension section. For a jar, the manifest's
   * Agent-Extension attribute, or else Broker-Extension, names the entry class. Its source entry
   * is that name with dots turned into slashes plus .java, so a.b.Foo becomes a/b/Foo.java. A
   * dll's source is extracted by DotNetTools and shown with the C# style. Any failure is reported
   * to the main console.
   */
  public void openExtension(File file) {
    try {
      if (file.getName().endsWith("jar")) {
        try (JarFile jar = new JarFile(file)) {
        String key = null;
        if (jar.getManifest() != null) {
          key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
          if (key == null) {
            key = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
          }
        }
        if (key == null) {
          JOptionPane.showMessageDialog(CodeConsole.this, file.getAbsolutePath() + " is not a valid extension", "Error",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        String javaEntry = key.replaceAll("\\.", "/") + ".java";
        ZipEntry javaFile = jar.getEntry(javaEntry);
        // Reading line by line and appending '\n' normalises every line ending to '\n'.
        BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(javaFile)));
        StringBuilder code = new StringBuilder();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
          code.append(line).append("\n");
        }
        br.close();
        m_input.setSyntaxEditingStyle("text/java");
        m_jls.install(m_input);
        makeExtensionNode(javaEntry, code.toString());
        showOutline();
        // The jar is saved to the cache right away so reopenExtensions restores it next time.
        s_opened.put(file.getAbsolutePath(), "");
        saveOpened();
        }
        m_lastOpened = file;
      }
      
      if (file.getName().endsWith("dll")) {
        m_input.setSyntaxEditingStyle("text/cs");
        m_jls.uninstall(m_input);
        makeExtensionNode(file.getName(), DotNetTools.extract(file.getAbsolutePath()));
        showOutline();
        m_lastOpened = file;
      }
    } catch (Exception e1) {
      m_mainConsole.onConsoleException(e1);
    }
  }
  
  /**
   * Starts a remote session on the given agent, or on the selected one when the argument is null.
   * A target that is not an agent throws, is reported, and makes the method return false. On
   * success the editor becomes read-only, the four step buttons are disabled, and this console
   * takes over the global shortcuts.
   */
  private boolean startDebug(IAgentInfo info) {
    try {
      if (info == null) {
        info = m_mainConsole.getSelectedAgent();
      }
      if (! info.isAgent()) {
        throw new IllegalArgumentException(info + " is not an agent");
      }
      m_dc.startDebuggingSession(info);
      m_debuggedAgent = info;
      m_debugLabel.setText(" Attached to " + m_debuggedAgent.getName());
      m_startDebug.setEnabled(false);
      m_stopDebug.setEnabled(true);
      m_input.setEditable(false);
      m_write.setEnabled(false);
      m_build.setEnabled(false);
      m_upload.setEnabled(false);
      m_debug.setEnabled(false);
      // Evaluation stays off until a breakpoint is hit.
      m_eval.setEnabled(false);
      s_stepping = this;
      return true;
    } catch (Exception e1) {
      m_mainConsole.onConsoleException(e1);
      return false;
    }
  }
  
  /**
   * Resumes the paused agent and clears every view tied to the paused state. The session stays
   * open, and the next hit fills the views again.
   */
  private void resumeDebug() {
    try {
      m_dc.resume(m_debuggedAgent);
      m_input.removeAllLineHighlights();
      m_threads.removeAllItems();
      m_stack.setModel(new DefaultListModel());
      m_output.setText("");
      m_invokeTree.setText("");
      DefaultTreeModel model = (DefaultTreeModel)m_varTree.getModel();
      model.setRoot(new DefaultMutableTreeNode());
      model.reload();
      m_resumeDebug.setEnabled(false);
      m_stepInto.setEnabled(false);
      m_stepOver.setEnabled(false);
      m_stepOut.setEnabled(false);
      m_eval.setEnabled(false);
    } catch (JMSInvocationException e1) {
      m_mainConsole.onConsoleException(e1);
    }
  }
  
  /**
   * Does nothing without a session. A failure to stop remotely is ignored, so the local state is
   * always reset: buttons, editor editability, debug views, the debug pane and the shortcut owner.
   */
  private void stopDebug() {
    if (m_debuggedAgent == null) return;
    try {
      m_dc.stopDebuggingSession(m_debuggedAgent);
    } catch(JMSInvocationException ex) {
    }
    m_debuggedAgent = null;
    m_debugLabel.setText(null);
    m_startDebug.setEnabled(true);
    m_stopDebug.setEnabled(false);
    m_input.setEditable(true);
    m_write.setEnabled(true);
    m_build.setEnabled(true);
    m_upload.setEnabled(true);
    m_debug.setEnabled(true);
    m_resumeDebug.setEnabled(false);
    m_stepInto.setEnabled(false);
    m_stepOver.setEnabled(false);
    m_stepOut.setEnabled(false);
    m_eval.setEnabled(false);
    
    m_input.removeAllLineHighlights();
    m_threads.removeAllItems();
    m_stack.setModel(new DefaultListModel());
    m_output.setText("");
    m_invokeTree.setText("");
    DefaultTreeModel model = (DefaultTreeModel)m_varTree.getModel();
    model.setRoot(new DefaultMutableTreeNode());
    model.reload();
    hideDebug();
    s_stepping = null;
  }

  /**
   * Step codes are 1 into, 2 over and 3 out, as both the buttons and the shortcuts pass them. The
   * stepping controls are disabled at once, and the next onBreakPointHit enables them again when
   * the step stops.
   */
  private void step(int type) {
    s_stepping = this;
    try {
      m_stepInto.setEnabled(false);
      m_stepOver.setEnabled(false);
      m_stepOut.setEnabled(false);
      m_eval.setEnabled(false);
      m_dc.step(m_debuggedAgent, type);
    } catch (JMSInvocationException e) {
      m_mainConsole.onConsoleException(e);
    }
  }
  
  /**
   * Ends the session only if the agent that went offline is the one this frame is debugging.
   */
  public void onAgentOffline(final IAgentInfo info) {
    if (m_debuggedAgent != null && m_debuggedAgent.equals(info)) {
      stopDebug();
    }
  }

  /**
   * Ignores hits while no session is open or when the guid belongs to another agent, since all
   * frames share one DebuggingClient. The rest runs on the Swing event thread: select the top
   * frame's file, highlight the line, fill threads and stack, show frame 0's variables, and enable
   * the stepping controls.
   */
  public void onBreakPointHit(final long guid, final BreakPointInfo bp, final StackView view) {
    if (m_debuggedAgent == null || guid != m_debuggedAgent.getGuid()) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Frame 0 is the top of the stack, where the breakpoint fired; selecting its file in the
        // tree loads its code into the editor.
        StackFrameView sfv0 = (StackFrameView)view.getFrames().get(0);
        String fileName = sfv0.getFullFileName();
        DefaultMutableTreeNode leaf = m_treeLookup.get(fileName);
        if (leaf != null) {
          DefaultTreeModel model = (DefaultTreeModel)m_projectTree.getModel();
          TreeNode[] nodes = model.getPathToRoot(leaf);
          TreePath path = new TreePath(nodes);
          m_projectTree.setExpandsSelectedPaths(true);
          m_projectTree.setSelectionPath(path);
        }

        try {
          m_input.removeAllLineHighlights();
          int line = bp.getLineNo() - 1;
          int offset = m_input.getLineStartOffset(line);
          // Unfolds any collapsed region that hides the line, so the highlight can be seen.
          m_input.getFoldManager().ensureOffsetNotInClosedFold(offset);
          m_input.addLineHighlight(line, s_breakColor);
          
          int total = m_input.getLineCount();
          int m10 = Math.max(0, line - 10);
          int p10 = Math.min(total, line + 10);
          int om10 = m_input.getLineStartOffset(m10);
          int op10 = m_input.getLineStartOffset(p10);
          m_input.setCaretPosition(op10);
          m_input.setCaretPosition(om10);
          int offsetPlus1 = m_input.getLineStartOffset(line + 1);
          m_input.setCaretPosition(offsetPlus1);
        } catch (BadLocationException e) {}
        Vector stack = new Vector();
        for (Iterator i = view.getFrames().iterator(); i.hasNext();) {
          StackFrameView sfv = (StackFrameView)i.next();
          String cm = sfv.getClassName() + "." + sfv.getMethod();
          // Each stack entry reads Class.method (File line: N), and the file part is left out when
          // the frame has no file.
          String loc = " (" + (sfv.getFile() != null ? sfv.getFile() + " " : "") + "line: " + sfv.getLineNo() + ")";  
          stack.add(cm + loc);
        }
        ThreadInfo[] tis = view.getThreads();
        int idx = -1;
        m_threads.removeAllItems();
        for (int t = 0; t < tis.length; t++) {
          m_threads.addItem(tis[t]);
          if (tis[t].getName().equals(bp.getThreadName())) {
            idx = t;
          }
        }
        // The listener at index 0 is taken to be the one added in makeInputPane. It is detached
        // while the selection is set in code so the handler does not fire, then reattached.
        ItemListener il = m_threads.getItemListeners()[0];
        m_threads.removeItemListener(il);
        // idx stays -1 when no thread's name matches the breakpoint's thread name, which leaves
        // nothing selected.
        m_threads.setSelectedIndex(idx);
        m_threads.addItemListener(il);
        
        m_stack.setListData(stack);
        // The stack listener is detached in the same way, so selecting frame 0 does not trigger a
        // second remote stack fetch; reloadVarTree below handles frame 0 directly.
        ListSelectionListener l = m_stack.getListSelectionListeners()[0];
        m_stack.removeListSelectionListener(l);
        m_stack.setSelectedIndex(0);
        m_stack.addListSelectionListener(l);
        
        reloadVarTree(view, 0);
        showDebug();
        m_resumeDebug.setEnabled(true);
        m_stepInto.setEnabled(true);
        m_stepOver.setEnabled(true);
        m_stepOut.setEnabled(true);
        m_eval.setEnabled(true);
        // Deiconifies, shows and raises this frame, then brings the top-level window to front so
        // the stop is visible.
        try {
          setIcon(false);
          setVisible(true);
          toFront();
          setSelected(true);
          setIcon(false);
          Component root = SwingUtilities.getRoot(m_mainConsole);
          if (root instanceof JFrame) {
            ((JFrame)root).toFront();
          }
        } catch (PropertyVetoException e) {}
      }});
  }

  /**
   * Rebuilds the variable tree for one frame; an out-of-range depth leaves the tree unchanged. The
   * top level holds a {static} group for the class statics when there are any, then this unless
   * the frame source is the string "null", then the arguments, then the locals.
   */
  private void reloadVarTree(StackView view, int depth) {
    if (depth > -1 && depth < view.getFrames().size()) {
      StackFrameView sfv = (StackFrameView)view.getFrames().get(depth);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode();
      if (sfv.getStatics().size() > 0) {
        DefaultMutableTreeNode staticNode = new DefaultMutableTreeNode(
                                                                       new StackFrameView().new StackFrameVariable(
                                                                                                             sfv.getClassName(), "{static}", false));
        
        
        for (Iterator j = sfv.getStatics().iterator(); j.hasNext();) {
          StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)j.next();
          DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(var);
          // Each variable gets a placeholder child so that the will-expand listener can fetch its
          // members later.
          varNode.add(new DefaultMutableTreeNode());
          staticNode.add(varNode);
        }
        root.add(staticNode);
      }
      if (! "null".equals(sfv.getSource())) {
        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(
            new StackFrameView().new StackFrameVariable(
                "this", sfv.getSource(), true));
        thisNode.add(new DefaultMutableTreeNode());
        root.add(thisNode);
      }
      for (Iterator j = sfv.getArgs().iterator(); j.hasNext();) {
        StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)j.next();
        DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(var);
        varNode.add(new DefaultMutableTreeNode());
        root.add(varNode);
      }
      for (Iterator j = sfv.getLocals().iterator(); j.hasNext();) {
        StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)j.next();
        DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(var);
        varNode.add(new DefaultMutableTreeNode());
        root.add(varNode);
      }
      DefaultTreeModel model = (DefaultTreeModel)m_varTree.getModel();
      model.setRoot(root);
      model.reload();
    }
  }
  
  /**
   * Maps a click offset to a breakpoint: the deepest type at the offset, then the method
   * containing it. Without a method, a member whose name span holds the offset is used, and a
   * static initializer block becomes <clinit>. The file name comes from the first public top-level
   * type, as a slash path.
   */
  private BreakPointInfo computeBreakPoint(CompilationUnit cu, int offset, int lineNo) {
    TypeDeclaration td = cu.getDeepestTypeDeclarationAtOffset(offset);
    String className = td.getName(true);
    Method method = ((NormalClassDeclaration)td).getMethodContainingOffset(offset);
    String methodName = method != null ? method.getName() : null;
    if (method == null) {
      for (int i = 0; i < td.getMemberCount(); i++) {
        Member m = ((NormalClassDeclaration)td).getMember(i);
        if (offset >= m.getNameStartOffset() && offset <= m.getNameEndOffset()) {
          if (m instanceof CodeBlock && ((CodeBlock)m).isStatic()) {
            methodName = "<clinit>";
            break;
          }
          methodName = m.getName();
          break;
        }
      }
    }
    // methodName is still null if no member matched, and then there is no breakpoint.
    if (methodName == null) {
      return null;
    }
    // A name equal to the type's simple name marks a constructor, so in class Foo a member named
    // Foo becomes <init>.
    if (methodName.equals(td.getName())) {
      methodName = "<init>";
    }
    
    // Without a method there are no parameters and the return type is void; the signature is built
    // from that.
    Class[] pclasses = new Class[method != null ? method.getParameterCount() : 0];
    Class rclass = null;
    List<ImportDeclaration> imports = cu.getImports();
    for (int i = 0; i < pclasses.length; i++) {
      pclasses[i] = findClass(method.getParameter(i).getType(), cu.getPackageName(), imports);
    }
    rclass = method != null ?  findClass(method.getType(), cu.getPackageName(), imports) : void.class;
    String signature = SignatureUtils.javaToVM(pclasses, rclass);
    // Without a method the breakpoint is marked static, which matches the static initializer case.
    boolean isStatic = method != null ? method.getModifiers().isStatic() : true;
    String fileName = ""; // Try to determine file
    for (int i = 0; i < cu.getTypeDeclarationCount(); i++) {
      TypeDeclaration tdi = cu.getTypeDeclaration(i);
      if (tdi.getModifiers().isPublic()) {
        fileName = tdi.getName(true).replaceAll("\\.", "/") + ".java";
        break;
      }
    }
    BreakPointInfo bp = new BreakPointInfo(className,
        methodName, signature, lineNo);
    bp.setStatic(isStatic);
    bp.setFile(fileName);
    return bp;
  }
  
  /**
   * This turns a parsed type into a Class so a VM signature can be built. It tries the name as
   * written, then java.lang, then the current package, then each import. It returns
   * null when nothing resolves.
   */
  private Class findClass(Type type, String packageName, List<ImportDeclaration> imports) {
    if (type == null) {
      return void.class;
    }
    String className = type.getName(true);
    if (className.equals("void")) {
      return void.class;
    }
    // Primitive types are mapped directly, since Class.forName cannot load them by name.
    if (type.isBasicType()) {
      if (className.equals("boolean")) {
        return boolean.class;
      } else if (className.equals("int")) {
        return int.class;
      } else if (className.equals("long")) {
        return long.class;
      } else if (className.equals("short")) {
        return short.class;
      } else if (className.equals("byte")) {
        return byte.class;
      } else if (className.equals("float")) {
        return float.class;
      } else if (className.equals("double")) {
        return double.class;
      } else if (className.equals("char")) {
        return char.class;
      }
    }
    try {
      // Arrays are loaded by their JVM name: the two bracket characters are cut off, so String[]
      // becomes [LString; on the first attempt and [Ljava.lang.String; on the java.lang attempt.
      return Class.forName(type.isArray() ? "[L" + className.substring(0, className.length() - 2) + ";" : className);
    } catch (ClassNotFoundException cnfe) {
      try {
        return Class.forName(type.isArray() ? "[Ljava.lang." + className.substring(0, className.length() - 2) + ";" : "java.lang." + className);
      } catch (ClassNotFoundException cnfe1) {
        try {
          return Class.forName(type.isArray() ? "[L" + packageName + "." + className.substring(0, className.length() - 2) + ";" : packageName + "." + className);
        } catch (ClassNotFoundException cnfe2) {
          for (ImportDeclaration pack : imports) {
            if (pack.isWildcard()) {
              try {
                // For a wildcard import the last character of the import name is dropped before
                // the simple name is appended.
                return Class.forName(pack.getName().substring(0, pack.getName().length() - 1) + className);
              } catch (ClassNotFoundException icnfe) {
                continue;
              }
            } else {
              // A single-type import is used when its name ends with the simple name.
              if (pack.getName().endsWith(className)) {
                try {
                  return Class.forName(pack.getName());
                } catch (ClassNotFoundException icnfe) {}
              }
            }
          }
          return null;
        }  
      }
    }
  }
  
  /**
   * Both accessors run setup first, so a caller reaching them before display still finds built
   * components.
   */
  private RSyntaxTextArea getInput() {
    setup();
    return m_input;
  }
  private RSyntaxTextArea getOutput() { 
    setup();
    return m_output; 
  }

  /**
   * Opens the output area to 200 pixels above the bottom and selects the Console tab. The change
   * is posted to the Swing event thread, so it runs after pending events.
   */
  private void showConsole() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        m_contentPane.setDividerLocation(m_contentPane.getHeight() - 200);
        m_outputTabs.setSelectedIndex(0);
      }});
  }
  
  /**
   * Opens the output area only when it is nearly closed, within 20 pixels of the bottom, then
   * selects the Debug tab.
   */
  private void showDebug() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (m_contentPane.getDividerLocation() > m_contentPane.getHeight() - 20) {
          m_contentPane.setDividerLocation(m_contentPane.getHeight() - 200);
        }
        m_outputTabs.setSelectedIndex(1);
      }});
  }

  /**
   * Moves the divider to the bottom, hiding the output tabs.
   */
  private void hideDebug() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        m_contentPane.setDividerLocation(m_contentPane.getHeight());
      }});
  }
  /**
   * Shows the Project and Outline tabs 180 pixels wide.
   */
  private void showOutline() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        m_inputPane.setDividerLocation(180);
      }});
  }
  
  /**
   * Chooses the build by the editor text: text containing "[assembly" is built with the C#
   * compiler, anything else as Java. Blank text only shows a hint in the console.
   */
  private void buildExt() {
    String code = getInput().getText();
    if (code.trim().length() == 0) {
      getOutput().setText("Please write a valid java extension above before building.");
      showConsole();
      return;
    }
    if (code.contains("[assembly")) {
      buildExtDotNet();
    } else {
      buildExtJava();
    }
  }

  /**
   * Scans the source line by line for the package, the imports to check and the public class name,
   * writes the text to <tmpdir>/<Class>.java, and builds a classpath. If some imports fail to
   * load, a background thread first asks the selected agent for a jar of them and checks again;
   * otherwise compile and jar start on a thread right away.
   */
  private void buildExtJava() {
    try {
      final String toolsPath = JavaTools.getToolsPath();
      if (toolsPath == null) {
        return;
      }
      getOutput().setText("Analyzing extension...");
      String pack = null;
      String clazz = null;
      ArrayList<String> imports = new ArrayList<String>();
      String[] srcLines = getInput().getText().split("\r?\n");
      for (String srcLine: srcLines) {
        String line = srcLine.trim();
        if (line.startsWith("package ")) {
          // Drops the trailing ';', so "package a.b;" gives a.b; this relies on the line ending
          // right after the semicolon.
          pack = line.substring("package ".length(), line.length() - 1);
        }
        // Platform and JDK imports are not checked for download. Other imports are checked class
        // by class, which needs exact names, so a wildcard stops the build here.
        if (line.startsWith("import ") && !line.startsWith("import com.obvelor.lisa.remote") && !line.startsWith("import com.obvelor.lisa.xstream") && !line.startsWith("import java")) {
          if (line.contains("*")) {
            getOutput().setText("Please do not use wildcards in your imports so we can determine the minimal set of dependencies");
            showConsole();
            return;
          }
          imports.add(line.substring("import ".length(), line.length() - 1));
        }
        if (line.startsWith("public class ")) {
          // The class name is the run of identifier characters after "public class ", so it ends
          // at a space, a brace or the end of the line.
          int end = "public class ".length();
          while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end))) {
            end++;
          }
          clazz = line.substring("public class ".length(), end);
        }
      }
      
      final String ftoolsPath = toolsPath;
      final String fclazz = clazz;
      // When no package line is found, the jar entry and manifest fall back to
      // com.obvelor.lisa.remote.ext.
      final String fpack = pack != null ? pack : "com.obvelor.lisa.remote.ext";
      // Compiling in the temp dir leaves the class files there, where jar() collects them by name
      // prefix.
      final String javaFilePath = System.getProperty("java.io.tmpdir") + File.separator + clazz + ".java";
      final String classFilePath = System.getProperty("java.io.tmpdir") + File.separator + clazz + ".class";

      final IAgentInfo info = m_mainConsole.getSelectedAgent();
      // A broker build is detected from the text, by implementing IAssemblyExtension or extending
      // MQBaseExtension, and it selects the Broker-Extension manifest key.
      final boolean isBroker = getInput().getText().contains("implements IAssemblyExtension") || getInput().getText().contains("extends MQBaseExtension");
      final FileOutputStream fos = new FileOutputStream(javaFilePath);
      fos.write(getInput().getText().getBytes("UTF-8"));
      fos.close();
      final ArrayList<String> needsDownload = new ArrayList<String>();
      // With a single iteration this is a quick check: it returns the classpath and fills
      // needsDownload with the imports that do not load from the agent-dir jars.
      final String cp = pollForJars(imports, clazz, 1, needsDownload);
      if (needsDownload.size() > 0) {
        // The button text shows progress while the dependencies download.
        m_build.setText("Downloading dependencies from " + info.getName() + "...");
        Thread download = new Thread() {
          public void run() {
            m_mainConsole.onBeginInvoke(info, null);
            try {
              // The agent builds a jar of the missing classes. The check is then repeated for up
              // to ten one-second rounds, and a build with classes still missing stops with a
              // message.
              File newJar = AgentClient.getInstance().getDiscoveryClient().makeClassesJar(info, needsDownload.toArray(new String[needsDownload.size()]), 1);
              final String fcp = pollForJars(imports, fclazz, 10, needsDownload);
              if (needsDownload.size() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    m_build.setText("2. Build");
                    getOutput().setText("Imported classes could not be downloaded from " + info.getName() +
                    ". Please download the jars manually to the agent directory.");
                    showConsole();
                  }});
                return;
              }
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  getOutput().setText("Building...");
                }});
              // A one-element array lets the runnable in the finally block read the result
              // assigned inside the try block.
              final String[] buildRet = new String[1];
              try {
                buildRet[0] = compile(ftoolsPath, fcp, javaFilePath, isBroker);
                // compile returns null on success and an error text otherwise; only then does jar
                // run, returning the success message or null.
                if (buildRet[0] == null) {
                  buildRet[0] = jar(javaFilePath, classFilePath, fpack, fclazz, isBroker);
                }
              } finally {
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    getOutput().setText(buildRet[0]);
                    if (buildRet[0] != null) showConsole();
                  }});
              }
              // Adds the downloaded jar to the completion classpath, so the imported classes
              // resolve in the editor.
              LanguageSupport support = LanguageSupportFactory.get().getSupportFor("text/java");
              JavaLanguageSupport jls = (JavaLanguageSupport)support;
              try {
                jls.getJarManager().addCurrentJreClassFileSource();
                JarLibraryInfo jli = new JarLibraryInfo(newJar);
                jls.getJarManager().addClassFileSource(jli);
              } catch (IOException ioe) {}
            } catch (Exception e1) {
              m_mainConsole.onConsoleException(e1);
            } finally {
              m_mainConsole.onEndInvoke(info, null);
            }
          }};
        download.start();
      } else {
        m_build.setText("Building...");
        Thread build = new Thread() {
          public void run() {
            m_mainConsole.onBeginInvoke(info, null);
            final String[] buildRet = new String[1];
            try {
              buildRet[0] = compile(ftoolsPath, cp, javaFilePath, isBroker);
              if (buildRet[0] == null) {
                buildRet[0] = jar(javaFilePath, classFilePath, fpack, fclazz, isBroker);
              }
            } finally {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  getOutput().setText(buildRet[0]);
                  if (buildRet[0] != null) showConsole();
                  m_build.setText("2. Build");
                }});
              m_mainConsole.onEndInvoke(info, null);
            }
          }};
        build.start();
      }
    } catch (Exception e1) {
      m_mainConsole.onConsoleException(e1);
    }
  }
  
  /**
   * Locates csc and the agent dll, trying the agent dir, then ../agent, then dist/agent. It writes
   * the source to the temp dir and compiles a library that references the agent dll and embeds the
   * source as a resource. On exit code 0 the dll is copied into the agent dir and remembered for
   * upload.
   */
  private void buildExtDotNet() {
    try {
      final String cscPath = DotNetTools.getCompilerPath();
      if (cscPath == null) {
        throw new IllegalStateException("Unable to locate c# compiler (csc.exe)");
      }
      File agentFile = new File(FileUtils.getAgentDir(), "LisaAgent.dll");
      if (! agentFile.exists()) {
        agentFile = new File(FileUtils.getAgentDir() + "/../agent", "LisaAgent.dll");
      }
      if (! agentFile.exists()) {
        agentFile = new File(FileUtils.getAgentDir() + "/dist/agent", "LisaAgent.dll");
      }
      if (! agentFile.exists()) {
        throw new IllegalStateException("Unable to locate LisaAgent.dll");
      }
      String clazz = null;
      String[] srcLines = getInput().getText().split("\r?\n");
      for (String srcLine: srcLines) {
        String line = srcLine.trim();
        if (line.startsWith("public class ")) {
          // Splits on any character that is neither a word character nor '$', so "Foo : Base"
          // gives Foo. The last public class line wins.
          clazz = line.substring("public class ".length()).split("[^\\w$]")[0];
        }
      }
      if (clazz == null) {
        throw new IllegalStateException("The code must define at least one public class");
      }
      
      final String javaFilePath = System.getProperty("java.io.tmpdir") + clazz + ".cs";
      final String classFilePath = System.getProperty("java.io.tmpdir") + clazz + ".dll";
      final String fclazz = clazz;
      final FileOutputStream fos = new FileOutputStream(javaFilePath);
      fos.write(getInput().getText().getBytes("UTF-8"));
      fos.close();
      
      List<String> cmds = new ArrayList<String>();
      cmds.add(cscPath);
      cmds.add("/t:library");
      cmds.add("/r:" + agentFile.getAbsolutePath());
      cmds.add("/resource:" + javaFilePath);
      cmds.add("/out:" + classFilePath);
      cmds.add(javaFilePath);
      final StringBuffer output = new StringBuffer();
      // Runs the compiler with a timeout argument of 3000 and collects its output for display.
      final int code = ProcessUtils.exec(null, cmds, false, 3000, output);
      if (code == 0) {
        final File targetDll = new File(FileUtils.getAgentDir(), clazz + ".dll");
        FileUtils.copyFile(new File(classFilePath), targetDll);
        m_lastBuilt = targetDll;
      }
      // On failure the raw compiler output stays visible; on success it is replaced by the upload
      // hint.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          getOutput().setText(output.toString());
          if (code == 0) {
            getOutput().setText("Build successful. You may proceed to Step 3. Upload with " + FileUtils.getAgentDir() + File.separator + fclazz + ".dll");
          } 
          showConsole();
          m_build.setText("2. Build");
        }});
    } catch (Exception e1) {
      m_mainConsole.onConsoleException(e1);
    }
  } 
  /**
   * Compiles the editor source like a Java build but neither downloads dependencies nor builds a
   * jar. After a clean compile, every temp-dir class file whose name starts with the class name is
   * sent to the target agent as a patch, one upload per file.
   */
  private void buildPatch(final IAgentInfo info) {
    try {
      if (getInput().getText().trim().length() == 0) {
        getOutput().setText("Please write a valid java patch above before building.");
        showConsole();
        return;
      }
      final String toolsPath = JavaTools.getToolsPath();
      if (toolsPath == null) {
        return;
      }
      getOutput().setText("Analyzing extension...");
      String pack = null;
      String clazz = null;
      ArrayList<String> imports = new ArrayList<String>();
      String[] srcLines = getInput().getText().split("\r?\n");
      for (String srcLine: srcLines) {
        String line = srcLine.trim();
        if (line.startsWith("package ")) {
          pack = line.substring("package ".length(), line.length() - 1);
        }
        if (line.startsWith("import ") && !line.startsWith("import com.obvelor.lisa.remote") && !line.startsWith("import com.obvelor.lisa.xstream") && !line.startsWith("import java")) {
          if (line.contains("*")) {
            getOutput().setText("Please do not use wildcards in your imports so we can determine the minimal set of dependencies");
            showConsole();
            return;
          }
          imports.add(line.substring("import ".length(), line.length() - 1));
        }
        if (line.startsWith("public class ")) {
          // The class name ends at the next space after the name: "public class Foo {" gives Foo,
          // and a line with no later space uses the rest of the line. Abstract classes are parsed
          // the same way.
          int idx = line.indexOf(" ", "public class ".length() + 1);
          clazz = idx > -1 ? line.substring("public class ".length(), idx) : line.substring("public class ".length());
        }
        if (line.startsWith("public abstract class ")) {
          int idx = line.indexOf(" ", "public abstract class ".length() + 1);
          clazz = idx > -1 ? line.substring("public abstract class ".length(), idx) : line.substring("public abstract class ".length());
        }
      }
      
      final String ftoolsPath = toolsPath;
      final String fclazz = clazz;
      final String javaFilePath = System.getProperty("java.io.tmpdir") + File.separator + clazz + ".java";
      final String classFilePath = System.getProperty("java.io.tmpdir") + File.separator + clazz + ".class";

      final FileOutputStream fos = new FileOutputStream(javaFilePath);
      fos.write(getInput().getText().getBytes("UTF-8"));
      fos.close();
      final ArrayList<String> needsDownload = new ArrayList<String>();
      final String cp = pollForJars(imports, clazz, 1, needsDownload);
      m_build.setText("Building...");
      Thread build = new Thread() {
        public void run() {
          m_mainConsole.onBeginInvoke(info, null);
          final String[] buildRet = new String[1];
          try {
            buildRet[0] = compile(ftoolsPath, cp, javaFilePath, false);
            if (buildRet[0] == null) {
              File pd = new File(classFilePath).getParentFile();
              // The prefix match also picks up inner classes such as Foo$1.class, and any other
              // class file whose name starts with the same text.
              String[] cfs = pd.list(new FilenameFilter(){
                public boolean accept(File dir, String name) {
                  return name.startsWith(fclazz) && name.endsWith(".class");
                }});
              for (String cf : cfs) {
                try (DataInputStream dis = new DataInputStream(new FileInputStream(pd + File.separator + cf))) {
                  // available() is used as the file length, so the whole class file is read in one
                  // call.
                  byte[] classData = new byte[dis.available()];
                  dis.readFully(classData);
                  AgentClient.getInstance().uploadPatch(info, classData);
                } catch (Exception e1) {
                  m_mainConsole.onConsoleException(e1);
                }
              }
            }
          } finally {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                getOutput().setText(buildRet[0]);
                if (buildRet[0] != null) showConsole();
                m_build.setText("2. Build");
              }});
            m_mainConsole.onEndInvoke(info, null);
          }
        }};
      build.start();
    } catch (Exception e1) {
      m_mainConsole.onConsoleException(e1);
    }
  }

  /**
   * Uploads one file to the selected agent or console. For .NET agents the filter shows dlls
   * except the two excluded by name. For jars, agents also accept any name containing "patch"
   * without reading the manifest; otherwise the manifest needs Broker-Extension for a console or
   * Agent-Extension for anything else.
   */
  private void upload() {
    final IAgentInfo info = m_mainConsole.getSelectedAgent();
    if (info == null) {
      JOptionPane.showMessageDialog(CodeConsole.this, 
          "Target agent or console must be selected", 
          "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
    if (info.isConsole()) {
      chooser.setDialogTitle("Choose a Broker extension jar");
    } else if (info.isAgent() && info.isJava()) {
      chooser.setDialogTitle("Choose an Agent extension for " + info.getName());
    } else if (info.isAgent() && info.isDotNet()) {
      chooser.setDialogTitle("Choose an Agent extension for " + info.getName());
    }
    chooser.setAcceptAllFileFilterUsed(false);
    chooser. addChoosableFileFilter(new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory()) { return true; }
        if (info.isAgent() && info.isDotNet()) {
          if (file.getName().endsWith(".dll")) {
            if (file.getName().equals("LisaAgent.dll") || file.getName().equals("NativeAgent.dll")) {
              return false;
            }
            return true;
          } else {
            return false;
          }
        }
        if (file.getName().endsWith(".jar")) {
          if (info.isAgent() && file.getName().toLowerCase().contains("patch")) {
            return true;
          }
          try (JarFile jar = new JarFile(file)) {
            String key = null;
            if (jar.getManifest() == null) {
              return false;
            }
            if (info.isConsole()) {
              key = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
            } else {
              key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
            }
            if (key == null) {
              return false;
            }
            return true;
          } catch (IOException ioe) {
            return false;
          }
        } else {
          return false;
        }
      }
      public String getDescription() {
        if (info.isConsole()) {
          return "Broker Extension jars";
        } else if (info.isAgent() && info.isJava()) {
          return "Agent Extension jars";  
        } else if (info.isAgent() && info.isDotNet()) {
          return "Agent Extension dlls";  
        }
        return "";
      }});
    // Prefers the last built file, then the last opened one. It is preselected only when its
    // extension fits the target, and a preselected file is uploaded without showing the chooser.
    File last = null;
    if (m_lastBuilt != null) {
      last = m_lastBuilt;
    } else if (m_lastOpened != null) {
      last = m_lastOpened;
    }
    if (last != null) {
      if (info.isBroker() && last.getName().endsWith("jar")) {
        chooser.setSelectedFile(last);
      }
      if (info.isAgent() && info.isJava() && last.getName().endsWith("jar")) {
        chooser.setSelectedFile(last);  
      }
      if (info.isAgent() && info.isDotNet() && last.getName().endsWith("dll")) {
        chooser.setSelectedFile(last);  
      }
    }
    int ret = JFileChooser.APPROVE_OPTION;
    // The chooser is shown only when no file was preselected above. Otherwise the preselected
    // file is uploaded straight away.
    if (chooser.getSelectedFile() == null) {
      ret = chooser.showDialog(CodeConsole.this, "Choose file");
    }
    if (ret == JFileChooser.APPROVE_OPTION) {
      final File file = chooser.getSelectedFile();
      // Jars are checked again here because a preselected file skips the chooser's filter. Broker
      // targets need Broker-Extension; agents need Agent-Extension unless the path ends in
      // Patch.jar.
      if (file.getName().endsWith("jar")) {
        try (JarFile jar = new JarFile(file)) {
          if (info.isConsole() && 
              (jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue("Broker-Extension") == null)) {
            JOptionPane.showMessageDialog(CodeConsole.this, 
                file.getAbsolutePath() + " is not a valid broker extension", 
                "Error", JOptionPane.ERROR_MESSAGE);
            return;
          }
          if (info.isAgent() && 
              (jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue("Agent-Extension") == null) &&
              ! file.getAbsolutePath().endsWith("Patch.jar")) {
            JOptionPane.showMessageDialog(CodeConsole.this, 
                file.getAbsolutePath() + " is not a valid agent extension", 
                "Error", JOptionPane.ERROR_MESSAGE);
            return;
          }
        } catch (IOException e1) {
          m_mainConsole.onConsoleException(e1);
          return;
        }
      }
      if (file.getName().endsWith("dll")) {
      }
      // The upload runs off the Swing thread. Agents are reached with the per-agent call, and any
      // other target with the call that takes only the path.
      new Thread() {
        public void run() {
          setCursorWait(true);
          try {
            if (info.isAgent()) {
              AgentClient.getInstance().uploadExtension(info, file.getAbsolutePath());
            } else {
              AgentClient.getInstance().uploadExtension(file.getAbsolutePath());
            }
          } catch (Exception e1) {
            m_mainConsole.onConsoleException(e1);
            return;
          } finally {
            setCursorWait(false);
          }
          // This success message is posted only when the upload above succeeded.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              getOutput().setText("Extension " + file.getName() + " successfully deployed.");
            }});
        }
      }.start();
    }
  }

  /**
   * Lets the user pick one agent extension jar, validates it, then uploads it to every chosen
   * agent in parallel, one thread per agent, and waits for all of them. Each thread records null
   * on success or an error text, and the summary lists each agent as name: Success or name: error.
   */
  private void multiUpload(final Set<IAgentInfo> infos) {
    JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
    chooser.setDialogTitle("Choose an Agent extension jar");
    chooser.setAcceptAllFileFilterUsed(false);
    chooser. addChoosableFileFilter(new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory()) { return true; }
        if (file.getName().endsWith(".jar")) {
          if (file.getName().toLowerCase().contains("patch")) {
            return true;
          }
          try (JarFile jar = new JarFile(file)) {
            String key = null;
            if (jar.getManifest() == null) {
              return false;
            }
            key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
            if (key == null) {
              return false;
            }
            return true;
          } catch (IOException ioe) {
            return false;
          }
        } else {
          return false;
        }
      }
      public String getDescription() {
        return "Agent Extension jars";
      }});
    chooser.setSelectedFile(m_lastBuilt);
    int ret = chooser.showDialog(CodeConsole.this, "Choose file");
    if (ret == JFileChooser.APPROVE_OPTION) {
      final File file = chooser.getSelectedFile();
      try (JarFile jar = new JarFile(file)) {
        if ((jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue("Agent-Extension") == null) && 
            ! file.getAbsolutePath().endsWith("Patch.jar")) {
          JOptionPane.showMessageDialog(CodeConsole.this, 
              file.getAbsolutePath() + " is not a valid agent extension", 
              "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      } catch (IOException e1) {
        m_mainConsole.onConsoleException(e1);
        return;
      }
      setCursorWait(true);
      Map<IAgentInfo, Thread> infoThreads = new HashMap<IAgentInfo, Thread>();
      // The map is synchronized because the upload threads write to it at the same time; it is
      // read only after the joins.
      final Map<IAgentInfo, Object> infoRets = Collections.synchronizedMap(new HashMap<IAgentInfo, Object>());
      try {
        for (final IAgentInfo info : infos) {
          Thread t = new Thread() {
            public void run() {
              Object ret = null;
              try {
                AgentClient.getInstance().uploadExtension(info, file.getAbsolutePath());
              } catch (JMSInvocationException e1) {
                m_mainConsole.onConsoleException(e1);
                ret = e1.getCause() != null ? e1.getCause().toString() : e1.toString();
              } catch (IOException e1) {
                m_mainConsole.onConsoleException(e1);
                ret = e1.toString();
              }
              infoRets.put(info, ret);
            }};
          infoThreads.put(info, t);
        }
        // All threads are started before any join, so the uploads overlap instead of running one
        // after another.
        for (Thread t : infoThreads.values()) {
          t.start();
        }
        for (Thread t : infoThreads.values()) {
          try {
            t.join();
          } catch (InterruptedException e1) {}
        }
      } finally {
        setCursorWait(false);
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Extension ").append(file.getName()).append(":").append("\n");
      for (Object o : infoRets.entrySet()) {
        Map.Entry e = (Map.Entry)o;
        IAgentInfo info = (IAgentInfo)e.getKey();
        String ex = (String)e.getValue();
        sb.append(info.getName()).append(": ").append(ex == null ? "Success" : ex).append("\n");
      }
      final StringBuilder fsb = sb;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          getOutput().setSyntaxEditingStyle("text/java");
          getOutput().setText(fsb.toString());
        }});
    }
  }

  /**
   * Builds a compile classpath from the JVM classpath plus the agent-dir jars, and checks that
   * each import loads from those jars alone. Failing names go into needsDownload. Between failing
   * rounds it sleeps one second, and it stops early once every import loads.
   */
  private String pollForJars(ArrayList<String> imports, String clazz, int iterations,
                          ArrayList<String> needsDownload) {
    final ArrayList<URL> jars = new ArrayList<URL>();
    final StringBuffer cp = new StringBuffer();
    final String fclazz = clazz;
    final File aDir = new File(Agent.getInstance().getAgentDir());
    cp.append(System.getProperty("java.class.path"));
    cp.append(System.getProperty("path.separator"));
    // Used only to collect the agent directory's jars; nothing is actually listed
    aDir.listFiles(new java.io.FileFilter() {
      public boolean accept(File file) {
        if (file.getAbsolutePath().endsWith(".jar")) {
          // Skips the jar named after the class being built, which is the file jar() writes for
          // this extension.
          if (! (fclazz + ".jar").equals(file.getName())) {
            try {
              jars.add(new URL("file:" + file.getCanonicalPath()));
              cp.append(file.getCanonicalPath()).append(File.pathSeparator);
            } catch (IOException e) {}
          }
        }
        return false;
      }});
    for (int k = 0; k < iterations; k++) {
      needsDownload.clear();
      // Each round uses a new loader and closes it afterwards, which releases the jar files.
      CloseableURLClassLoader allJarsCl = 
          new CloseableURLClassLoader(jars.toArray(new URL[jars.size()]));
      try {
        for (String className : imports) {
          try {
            allJarsCl.loadClass(className);
          } catch (ClassNotFoundException cnfe) {
            needsDownload.add(className);
          } catch (NoClassDefFoundError ncdfe) {
            // When a class is found but one of its dependencies is missing, the message of the
            // error's cause is recorded instead of the import name.
            needsDownload.add(ncdfe.getCause().getMessage());
          }
        }
      } finally {
        allJarsCl.close();
      }
      if (needsDownload.size() > 0) {
        ThreadUtils.sleep(1000L);
      } else {
        break;
      }
    }
    return cp.toString();
  }

  /**
   * Compiles at the source level derived from the selected agent's JVM version. It returns what
   * JavaTools returns, which the callers treat as success when null, or the exception's text.
   */
  private String compile(String toolsPath, String cp, String javaFilePath, boolean isBroker) {
    final IAgentInfo info = m_mainConsole.getSelectedAgent();
    String version = JavaTools.sourceLevel(info.getJVMVersion());
    try {
      return JavaTools.compile(version, cp, javaFilePath);
    } catch (Exception e) {
      m_mainConsole.onConsoleException(e);
      return e.toString();
    }
  }

  /**
   * Writes <agent dir>/<Class>.jar. Its manifest names pack.Class under Agent-Extension or
   * Broker-Extension, followed by the source and every temp-dir class file with the class-name
   * prefix, all under the package path. Pack a.b and class Foo give a/b/Foo.java, a/b/Foo.class
   * and a/b/Foo$1.class, the layout openExtension reads back.
   */
  private String jar(String javaFilePath, String classFilePath, String pack, String clazz, boolean isBroker) {
    try {
      String key;
      // The progress text is posted to the Swing event thread because this runs on a build worker.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          getOutput().setText("Jarring...");
        }});
      key = isBroker ? "Broker-Extension" : "Agent-Extension";

      Manifest man = new Manifest();
      man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      man.getMainAttributes().put(new Attributes.Name(key), pack + '.' + clazz);
      String jarFile = Agent.getInstance().getAgentDir() + File.separator + clazz + ".jar";
      JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), man);
      jos.putNextEntry(new JarEntry(pack.replace('.', '/') + '/' + clazz + ".java"));
      // This runs on a worker thread, so the source is taken from the file that was compiled.
      jos.write(java.nio.file.Files.readAllBytes(new File(javaFilePath).toPath()));
      String classNameExt = new File(classFilePath).getName();
      // Removing the six characters of ".class" from the file name gives the prefix used to
      // collect class files.
      final String className = classNameExt.substring(0, classNameExt.length() - 6);
      final File pd = new File(classFilePath).getParentFile();
      String[] cfs = pd.list(new FilenameFilter(){
        public boolean accept(File dir, String name) {
          return name.startsWith(className) && name.endsWith(".class");
        }});
      for (String cf : cfs) {
        jos.putNextEntry(new JarEntry(pack.replace('.', '/') + '/' + cf));
        byte[] classData;
        try (DataInputStream dis = new DataInputStream(new FileInputStream(pd + File.separator + cf))) {
          classData = new byte[dis.available()];
          dis.readFully(classData);
        }
        jos.write(classData);
      }
      jos.finish();
      jos.flush();
      jos.close();

      // Recorded for upload and remembered in the cache so reopenExtensions restores it.
      m_lastBuilt = new File(jarFile);
      s_opened.put(jarFile, "");
      saveOpened();
      // For a broker build inside the broker process the message reports the jar as deployed;
      // otherwise it points to the upload step.
      if (isBroker && JMSConnectionConstants.isBrokerProcess()) {
        return "Build successful. " + jarFile + " was successfully deployed";
      } else {
        return "Build successful. You may proceed to Step 3. Upload with " + jarFile;
      }
    } catch(Exception e) {
      m_mainConsole.onConsoleException(e);
      return null;
    }
  }
  
  public JButton getButton() {
    return m_viewCode;
  }

  public void clear() {}
  
  /**
   * Ignored until setup has run. A null agent, or one that is not debuggable, disables the Debug
   * button.
   */
  public void onAgentOnline(IAgentInfo selectedAgent) {
    if (!m_setup)  return;
    m_debug.setEnabled(selectedAgent != null && selectedAgent.isDebuggable());
  }
  
  /**
   * Opens a new console using this one's navigation info and geometry, and brings it to front.
   */
  public void display() {
    CodeConsole cc = newConsole(m_mainConsole, m_info, m_dimension, m_location);
    try {
      cc.setVisible(true);
      cc.toFront();
      cc.setSelected(true);
      cc.setIcon(false);
    } catch (PropertyVetoException e1) {}
  }
  
  /**
   * Switches to the wait cursor with "Evaluating..." in the output, or back to the default cursor
   * with empty output. It is posted to the Swing event thread because upload calls it from worker
   * threads.
   */
  private void setCursorWait(final boolean enable) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setCursor(enable ? 
            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) :
              Cursor.getDefaultCursor());
          getOutput().setText(enable ? "Evaluating..." : "");
      }});
  }
  
  /**
   * Opens a new console with the given source as the Unknown extension file and shows the outline.
   * Passing null to onAgentOnline disables its Debug button.
   */
  public static void createNewExtension(AgentConsole mainConsole, IAgentInfo info, Dimension dimension,
                                        Point location, 
                                        String input) {
    CodeConsole cc = newConsole(mainConsole, info, dimension, location);
    try {
      cc.setVisible(true);
      cc.toFront();
      cc.setSelected(true);
      cc.setIcon(false);
      cc.onAgentOnline((IAgentInfo)null);
    } catch (PropertyVetoException e1) {}
    cc.makeExtensionNode("com/obvelor/lisa/remote/ext/Unknown.java", input);
    cc.showOutline();
  }

  /**
   * Debugs a transaction frame end to end: it finds the frame's agent, opens a console, fills it
   * with a generated __Debug extension and builds it. It then sets breakpoints in preProcess and
   * postProcess, uploads the jar and starts a session on that agent.
   */
  public static void runDebugPFExtension(AgentConsole mainConsole, IAgentInfo cinfo, Dimension dimension,
                                        Point location, 
                                        TransactionFrame frame) {
    IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(frame.getAgentGuid());
    if (info == null) {
      mainConsole.onConsoleException(new IllegalStateException("Agent with id " + frame.getAgentGuid() + " is no longer reachable"));
      return;
    }
    CodeConsole cc = newConsole(mainConsole, info, dimension, location);
    try {
      cc.setVisible(true);
      cc.toFront();
      cc.setSelected(true);
      cc.setIcon(false);
      cc.onAgentOnline((IAgentInfo)null);
    } catch (PropertyVetoException e1) {}
    final String name = "__Debug";
    String code = ExtensionTemplates.getPF_AGENT_DEBUG(name, frame);
    cc.makeExtensionNode("com/obvelor/lisa/remote/ext/" + name + ".java", code);
    cc.buildExt();
    // buildExt compiles on a worker thread, so m_lastBuilt is polled every 100 ms for up to 50
    // tries, about five seconds, before giving up.
    for (int i = 0; i < 50 && cc.m_lastBuilt == null; i++) {
      ThreadUtils.sleep(100L);
    }
    if (cc.m_lastBuilt == null) {
      mainConsole.onConsoleException(new IllegalStateException(
          "Could not buildExt extension within allotted time"));
      return;
    }
    try {
      cc.m_dc.setBreakPoint(info, new BreakPointInfo("com.obvelor.lisa.remote.ext." + name, 
                              "preProcess", 
                              "(Lcom/obvelor/lisa/remote/transactions/TransactionFrame;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)Z", 
                              19));
      
      cc.m_dc.setBreakPoint(info, new BreakPointInfo("com.obvelor.lisa.remote.ext." + name, 
                              "postProcess", 
                              "(Lcom/obvelor/lisa/remote/transactions/TransactionFrame;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)Z", 
                              28));
      IconRowHeader irh = (IconRowHeader)cc.m_inputsp.getGutter().getComponent(2);
      irh.removeAllTrackingIcons();
      try {
        irh.toggleBookmark(18);
        irh.toggleBookmark(27);
      } catch (BadLocationException e1) {}
      AgentClient.getInstance().uploadExtension(info, cc.m_lastBuilt.getAbsolutePath());
    } catch (Exception e) {
      mainConsole.onConsoleException(e);
      return;
    }
    ThreadUtils.sleep(100L);
    if (cc.startDebug(info)) {
      cc.showDebug();
    }
  }
  
  /**
   * Called with each new parse of the editor. The first type's simple name becomes m_name and the
   * title, and its qualified name as a path, a.b.Foo to a/b/Foo.java, renames the selected file,
   * which is the name breakpoints are matched against on file switches.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    String str = evt.getPropertyName();
    if ("CompilationUnit".equals(str)) {
      CompilationUnit cu = (CompilationUnit) evt.getNewValue();
      if (cu.getTypeDeclarationCount() > 0) {
        TypeDeclaration td = cu.getTypeDeclaration(0);
        setTitle("Extension " + (m_name = td.getName()));
        String fileName = td.getName(true).replaceAll("\\.", "/") + ".java";
        // The file name is updated only when a FileTreeNode is selected.
        TreePath selPath = m_projectTree.getSelectionPath();
        if (selPath != null && selPath.getLastPathComponent() instanceof FileTreeNode) {
          FileTreeNode node = (FileTreeNode)selPath.getLastPathComponent();
          node.getActiveFile().setFileName(fileName);
        }
      }
      // With no notices the bar hides and reload is enabled. Otherwise each notice is listed as
      // message (line, column), with the 0-based parser line shown plus one.
      if (cu.getParserNoticeCount() == 0) {
        m_noticesLabel.setText(null);
        m_noticesArea.setVisible(false);
        m_reload.setEnabled(true);
      } else {
        m_noticesArea.setVisible(true);
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < cu.getParserNoticeCount(); i++) {
          ParserNotice pn = cu.getParserNotice(i);
          sb.append(pn.getMessage()).append(" (").append(pn.getLine() + 1).append(", ").append(pn.getColumn()).append(")").append("\r\n");
        }
        m_noticesLabel.setText(sb.toString());
      }
    }
  }
  
  public String toString() {
    return getName();
  }
  
  
  /**
   * Opens one console per remembered jar, reading its source the same way openExtension does. Jars
   * without an extension attribute are skipped and IO failures are reported, each jar
   * independently of the others.
   */
  public static void reopenExtensions(AgentConsole mainConsole, 
                                      IAgentInfo info, 
                                      Dimension dimension,
                                      Point location) {
    for (Map.Entry e : s_opened.entrySet()) {
      String path = (String)e.getKey();
      try (JarFile jar = new JarFile(path)) {
        String key = null;
        if (jar.getManifest() != null) {
          key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
          if (key == null) {
            key = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
          }
        }
        if (key == null) {
          continue;
        }
        String javaEntry = key.replaceAll("\\.", "/") + ".java";
        ZipEntry javaFile = jar.getEntry(javaEntry);
        BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(javaFile)));
        StringBuilder code = new StringBuilder();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
          code.append(line).append("\n");
        }
        br.close();
        CodeConsole cc = newConsole(mainConsole, info, dimension, location);
        cc.makeExtensionNode(javaEntry, code.toString());
        cc.showOutline();
      } catch (IOException e1) {
        mainConsole.onConsoleException(e1);
      }
    }
  }
  
  /**
   * A missing or unreadable cache file leaves the set empty, without an error.
   */
  public static void loadOpened() {
    try {
      FileInputStream fis = new FileInputStream(s_openCache);
      try {
        s_opened.load(fis);
      } finally {
        fis.close();
      }
    } catch (IOException ioe) {
    }
  }
  
  /**
   * Rewrites the whole cache file; write failures are ignored.
   */
  public static void saveOpened() {
    try {
      FileOutputStream fos = new FileOutputStream(s_openCache);
      s_opened.store(fos, null);
      fos.close();
    } catch (IOException ioe) {
    }
  }
  
  /**
   * One editable source: its slash path and current text. A null name becomes Unknown. toString
   * gives the simple name without .java, so a/b/Foo.java shows as Foo in the tree.
   */
  private static class ActiveFile {
    private String m_fileName;
    private String m_code;
    public ActiveFile(String fileName, String code) {
      m_fileName = fileName != null ? fileName  : "Unknown";
      m_code = code;
    }
    public String getFileName() {
      return m_fileName;
    }
    public void setFileName(String fileName) {
      m_fileName = fileName;
    }
    public String getCode() {
      return m_code;
    }
    public void setCode(String code) {
      m_code = code;
    }
    public String toString() {
      String fileName = m_fileName;
      int lastSlashIdx = m_fileName.lastIndexOf("/");
      if (lastSlashIdx != -1) {
        fileName = fileName.substring(lastSlashIdx + 1);
      }
      if (fileName.endsWith(".java")) {
        fileName = fileName.substring(0, fileName.length() - 5);
      }
      return fileName;
    }
  }

  /**
   * Tree leaf holding an ActiveFile; getTreePath builds its path from the root down by walking
   * parents and putting each one in front.
   */
  private static class FileTreeNode extends DefaultMutableTreeNode {
    public FileTreeNode(ActiveFile af) {
      super(af);
    }
    public ActiveFile getActiveFile() {
      return (ActiveFile)getUserObject();
    }
    public TreePath getTreePath() {
      List<DefaultMutableTreeNode> h = new ArrayList<DefaultMutableTreeNode>();
      for (DefaultMutableTreeNode n = this; n != null; n = (DefaultMutableTreeNode)n.getParent()) {
        h.add(0, n);
      }
      return new TreePath(h.toArray(new Object[h.size()]));
    }
  }
}
