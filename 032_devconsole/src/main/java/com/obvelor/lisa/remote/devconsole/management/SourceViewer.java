/*
 * Hosts a Java source editor for one class of a remote agent. reload shows attached sources from
 * ExtensionManager when it has them; otherwise it fetches the class source from the agent's
 * discovery client on a background thread and optionally scrolls to and highlights one line.
 * Classes outside the Rules whitelist need a confirmation, and the answer is kept for the session
 * per package prefix and, when the user asks, in Memory. Edits are parsed by a shared Java
 * language support whose notices turn the commit button off. Commit compiles the text through
 * JavaTools and uploads each result as a patch. Background threads return UI work through
 * SwingUtilities.invokeLater, and m_className and m_lineNo carry the current target between
 * toolbar actions.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ExtensionManager;
import com.obvelor.lisa.remote.devconsole.JavaTools;
import com.obvelor.lisa.remote.devconsole.Memory;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.devconsole.ui.WaitScreen;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Javap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.rsta.ac.java.JavaLanguageSupport;
import org.fife.rsta.ac.java.JavaParser;
import org.fife.rsta.ac.java.buildpath.ClasspathLibraryInfo;
import org.fife.rsta.ac.java.buildpath.JarLibraryInfo;
import org.fife.rsta.ac.java.buildpath.LibraryInfo;
import org.fife.rsta.ac.java.buildpath.ZipSourceLocation;
import org.fife.rsta.ac.java.rjc.ast.CompilationUnit;
import org.fife.rsta.ac.java.rjc.notices.ParserNotice;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rsyntaxtextarea.folding.FoldManager;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The main <code>SourceViewer</code> panel.
 *
 */
public class SourceViewer
    extends JPanel
    implements PropertyChangeListener {

    private static final Icon EXPAND_ICON        = AgentConsole.getIcon("expand.png");
    private static final Icon COLLAPSE_ICON      = AgentConsole.getIcon("collapse.png");
    private static final Icon WARNING_ICON       = AgentConsole.getIcon("warning.png");
    private static final Icon FIND_ICON          = AgentConsole.getIcon("find.png");
    private static final Icon REPLACE_ICON       = AgentConsole.getIcon("replace.png");
    private static final Icon RELOAD_ICON        = AgentConsole.getIcon("reload.png");
    private static final Icon COMMIT_ICON        = AgentConsole.getIcon("save.png");
    private static final Icon ATTACH_ICON        = AgentConsole.getIcon("managedBean.png");
    private static final Icon ALIGN_ON_ICON      = AgentConsole.getIcon("alignOn.png");
    private static final Icon ALIGN_OFF_ICON     = AgentConsole.getIcon("alignOff.png");
    private static final Icon CLASS_VIEW_ICON    = AgentConsole.getIcon("javaModule16.png");

    /**
     * Shown by reload in the confirmation dialog, only when the class matches no whitelist prefix
     * and no earlier agreement.
     */
    private static final String LEGAL_WARNING = "<html>This product provides certain functionality allowing you to decompile your "
                                                + "class libraries for debugging purposes. <br/>You should not use this functionality on "
                                                + "a third party library unless you have sufficient rights under your license agreement "
                                                + "for such third party library. <br/>Continue?<br/><br/></html>";

    private static final Log s_log = Log.getLogger(SourceViewer.class.getName());

    /**
     * Stays null if the theme resource fails to load, and the constructor then skips applying it.
     */
    private static Theme s_theme;

    /**
     * Package prefixes already confirmed in this JVM, shared by every viewer, so later classes
     * under the same prefix skip the dialog.
     */
    private static final Set<String> s_agreedPackages = new HashSet<String>();

    /**
     * One chooser shared by all viewers; the attach action resets its filters before each use.
     */
    private static JFileChooser s_srcChooser = new JFileChooser();

    /**
     * Language support and completion are created once and installed on each viewer's own text
     * area by the constructor.
     */
    private static JavaLanguageSupport s_jls;

    private static AutoCompletion s_ac;

    static {
        try {
            // The theme is read from a classpath resource; an IOException is only printed and
            // leaves the default look.
            s_theme = Theme.load(ClassConsole.class.getResourceAsStream("/com/obvelor/lisa/remote/devconsole/resources/vs.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cast assumes the factory returns a JavaLanguageSupport for the "text/java" style.
        s_jls = (JavaLanguageSupport)LanguageSupportFactory.get().getSupportFor("text/java");
        try {
            s_jls.getJarManager().addCurrentJreClassFileSource();
            LibraryInfo libraryInfo = null;
            // When DevConsole.jar exists in the agent directory it is used both as the class
            // source and as its own source zip for completion.
            File jar = new File(FileUtils.getAgentDir() + File.separator + "DevConsole.jar");
            if (jar.exists()) {
                libraryInfo = new JarLibraryInfo(jar, new ZipSourceLocation(jar));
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
                libraryInfo = new ClasspathLibraryInfo(classes);
            }
            if (libraryInfo != null) {
                s_jls.getJarManager().addClassFileSource(libraryInfo);
            }
        } catch (IOException | IllegalArgumentException e) { // no JRE jar to list (Java 9 and later): no JRE completions
            e.printStackTrace();
        }
        // Shorthand completions replace a typed abbreviation with the given text, so typing "sout"
        // then invoking completion inserts System.out.println(.
        DefaultCompletionProvider provider = new DefaultCompletionProvider();
        provider.addCompletion(new ShorthandCompletion(provider, "sout", "System.out.println(", "System.out.println"));
        provider.addCompletion(new ShorthandCompletion(provider, "serr", "System.err.println(", "System.err.println"));
        // These inserts refer to a field named m_logger, so they only compile in edited source
        // that has such a field.
        provider.addCompletion(new ShorthandCompletion(provider, "ld", "m_logger.debug(", "log debug"));
        provider.addCompletion(new ShorthandCompletion(provider, "li", "m_logger.info(", "log info"));
        provider.addCompletion(new ShorthandCompletion(provider, "lw", "m_logger.warn(", "log warn"));
        provider.addCompletion(new ShorthandCompletion(provider, "le", "m_logger.error(", "log error"));
        provider.addCompletion(new ShorthandCompletion(provider, "icme", "if (clazz.equals(\"\") && method.equals(\"\")) {", "class+method equals"));
        s_ac = new AutoCompletion(provider);
    }

    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private AgentClient m_client = AgentClient.getInstance();
    /**
     * Overriding getToolTipText to return null stops the text area from showing any tooltips.
     */
    private RSyntaxTextArea m_srcPane = new RSyntaxTextArea() {
        public String getToolTipText(MouseEvent e) {
            return null;
        }
    };
    private RTextScrollPane m_srcScrollPane = new RTextScrollPane(m_srcPane);
    private WaitScreen m_waitScreen = new WaitScreen();
    private JButton m_commit = new JButton(COMMIT_ICON);
    private JButton m_viewInClasses = new JButton(CLASS_VIEW_ICON);
    private JToolBar m_noticesArea = new JToolBar();
    private JLabel m_noticesLabel = new JLabel();
    /**
     * Per-class persistent store; reload keeps the "agree" flag here when the user ticks "Remember
     * choice".
     */
    private Memory m_memory = Memory.getInstance(SourceViewer.class.getName());
    private String m_className;
    /**
     * Line to highlight, 1-based as passed to reload; -1 means no line, and toolbar reloads pass
     * it back in.
     */
    private int m_lineNo = -1;
    /**
     * When true the agent is asked for source aligned to the class's line numbers, so m_lineNo is
     * only meaningful in this mode.
     */
    private boolean m_align = true;

    /**
     * <code>SourceViewer</code> constructor.
     * @param mainConsole <code>AgentConsole</code>
     */
    public SourceViewer(final AgentConsole mainConsole) {
        // m_info stays null until setInfo is called, and reload, commit and the class view all
        // pass it on.
        this(mainConsole, null);
    }

    /**
     * <code>SourceViewer</code> constructor.
     * @param mainConsole <code>AgentConsole</code>
     * @param info <code>IAgentInfo</code>
     */
    public SourceViewer(final AgentConsole mainConsole, final IAgentInfo info) {
        m_mainConsole = mainConsole;
        m_info = info;

        //Source pane
        m_srcPane.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVA);
        m_srcPane.setCodeFoldingEnabled(true);
        m_srcPane.setAntiAliasingEnabled(true);
        m_srcPane.setHyperlinksEnabled(true);
        if (s_theme != null) {
            s_theme.apply(m_srcPane);
        }
        // The viewer listens for each new CompilationUnit from this pane's parser so
        // propertyChange can update notices and the commit button.
        if (s_jls != null) {
            s_jls.install(m_srcPane);
            JavaParser parser = s_jls.getParser(m_srcPane);
            if (parser != null) {
                parser.addPropertyChangeListener("CompilationUnit", this);
            }
        }
        if (s_ac != null) {
            s_ac.install(m_srcPane);
        }
        // Dialogs are installed before setupToolBar runs, which matters because the toolbar
        // captures the last key listener present at that moment.
        Dialogs.installDialogs(m_srcPane);

        //Source scroll
        m_srcScrollPane.setFoldIndicatorEnabled(true);
        m_srcScrollPane.getViewport().setBackground(Color.white);
        m_srcScrollPane.setBorder(null);

        JToolBar toolBar = setupToolBar();
        m_noticesArea.setFloatable(false);
        m_noticesArea.setVisible(false);
        m_noticesLabel.setOpaque(false);
        m_noticesLabel.setForeground(Color.RED);
        m_noticesArea.add(m_noticesLabel);

        setBorder(null);
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(0, 0));
        add(toolBar, BorderLayout.NORTH);
        add(m_srcScrollPane, BorderLayout.CENTER);
        add(m_noticesArea, BorderLayout.SOUTH);
        if (AgentConsole.isApplet()) {
            setBackground(Color.white);
        }
    }

    private JToolBar setupToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
        toolBar.setBorder(null);
        // Find and replace forward synthetic key presses to the pane's last key listener as of
        // this call, which comes from the installs done earlier in the constructor; changing that
        // order changes which listener receives them.
        final KeyListener kl = m_srcPane.getKeyListeners()[m_srcPane.getKeyListeners().length - 1];
        final JButton expand = new JButton(EXPAND_ICON);
        expand.setToolTipText("Expand code blocks");
        expand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens every top-level fold and collapses its direct children, so one nesting
                // level becomes visible.
                FoldManager fm = m_srcPane.getFoldManager();
                for (int i = 0; i < fm.getFoldCount(); i++) {
                    Fold f = fm.getFold(i);
                    f.setCollapsed(false);
                    for (int j = 0; j < f.getChildCount(); j++) {
                        f.getChild(j).setCollapsed(true);
                    }
                }
            }
        });
        JButton collapse = new JButton(COLLAPSE_ICON);
        collapse.setToolTipText("Collapse code blocks");
        collapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Folds with children keep themselves open and collapse their children, so class
                // bodies stay open while their method blocks close; childless folds are collapsed
                // directly.
                FoldManager fm = m_srcPane.getFoldManager();
                for (int i = 0; i < fm.getFoldCount(); i++) {
                    Fold f = fm.getFold(i);
                    if (f.getHasChildFolds()) {
                        for (int j = 0; j < f.getChildCount(); j++) {
                            f.getChild(j).setCollapsed(true);
                        }
                    } else {
                        f.setCollapsed(true);
                    }
                }
            }
        });
        final JButton find = new JButton(FIND_ICON);
        find.setToolTipText("Find (CTRL+F)");
        find.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sends CTRL and META together so the captured listener sees the find shortcut on
                // either platform convention.
                kl.keyPressed(new KeyEvent(find, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_MASK | KeyEvent.META_MASK, KeyEvent.VK_F, 'F'));
            }
        });
        final JButton replace = new JButton(REPLACE_ICON);
        replace.setToolTipText("Replace (CTRL+R)");
        replace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                kl.keyPressed(new KeyEvent(find, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_MASK | KeyEvent.META_MASK, KeyEvent.VK_R, 'R'));
            }
        });
        JButton attach = new JButton(ATTACH_ICON);
        attach.setToolTipText("Attach sources for this server classes");
        attach.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File agentDir = new File(FileUtils.getAgentDir());
                s_srcChooser.setDialogTitle("Choose a zip file containing sources");
                s_srcChooser.resetChoosableFileFilters();
                s_srcChooser.setAcceptAllFileFilterUsed(false);
                // The shared static chooser's filters are replaced on every click. The filter
                // hides the agent directory itself so a zip is not picked from the place it would
                // be copied into.
                s_srcChooser.addChoosableFileFilter(new FileFilter() {
                    public boolean accept(File file) {
                        return file.isDirectory() ? !file.equals(agentDir) : file.getName().endsWith(".zip");
                    }

                    public String getDescription() {
                        return "Source Code Zips";
                    }
                });
                int ret = s_srcChooser.showDialog(SourceViewer.this, "Choose file");
                if (ret == JFileChooser.APPROVE_OPTION) {
                    try {
                        File sourceFile = s_srcChooser.getSelectedFile();
                        // The zip is copied under its own name into the agent directory,
                        // overwriting any file of that name.
                        File destFile = new File(FileUtils.getAgentDir(), sourceFile.getName());
                        if (!destFile.exists()) {
                            destFile.createNewFile();
                        }
                        FileChannel source = null;
                        FileChannel destination = null;
                        try {
                            source = new FileInputStream(sourceFile).getChannel();
                            destination = new FileOutputStream(destFile).getChannel();
                            // Copies the whole file in one transferFrom call starting at position
                            // 0 of the destination.
                            destination.transferFrom(source, 0, source.size());
                        } finally {
                            if (source != null) {
                                source.close();
                            }
                            if (destination != null) {
                                destination.close();
                            }
                        }
                        // After the new zip is registered, reloading the current class lets reload
                        // pick up its source from ExtensionManager before asking the agent.
                        ExtensionManager.reloadSources();
                        reload(m_className, m_lineNo);
                    } catch (IOException ioe) {
                        m_mainConsole.onConsoleException(ioe);
                    }
                }
            }
        });
        final JButton align = new JButton(ALIGN_ON_ICON);
        align.setToolTipText("Format source for code style");
        align.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Icon and tooltip are set from the old value and then the flag flips, so each
                // shows the mode a further click would switch to.
                align.setIcon(m_align ? ALIGN_OFF_ICON : ALIGN_ON_ICON);
                align.setToolTipText(m_align ? "Format source to align line numbers" : "Format source for code style");
                m_align = !m_align;
                // Turning alignment off reloads with -1 because unaligned text has different line
                // numbers; -1 with the same class leaves m_lineNo kept for when alignment is
                // turned back on.
                reload(m_className, m_align ? m_lineNo : -1);
            }
        });
        JButton reload = new JButton(RELOAD_ICON);
        reload.setToolTipText("Reload source from server class (F5)");
        reload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reload(m_className, m_lineNo);
            }
        });
        m_commit.setToolTipText("Update class on server from this source (CTRL+S)");
        m_commit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The scroll pane is swapped for the wait screen while the background thread
                // works, and the finally block swaps it back on the event thread even if compiling
                // fails.
                m_waitScreen.start();
                SourceViewer.this.remove(m_srcScrollPane);
                SourceViewer.this.add(m_waitScreen, BorderLayout.CENTER);
                SourceViewer.this.revalidate();
                SourceViewer.this.repaint();
                new Thread() {
                    public void run() {
                        try {
                            // Uses the first type declared in the last parsed unit: its qualified
                            // name for forceLoad and its simple name for the temporary .java path
                            // the compiler is given.
                            CompilationUnit cu = s_jls.getParser(m_srcPane).getCompilationUnit();
                            String clazz = cu.getTypeDeclaration(0).getName(true);
                            String uclazz = cu.getTypeDeclaration(0).getName(false);
                            File javaPath = new File(System.getProperty("java.io.tmpdir"), uclazz + ".java");
                            String cp = System.getProperty("java.class.path");
                            // The class is forced to load on the agent before the compile, with
                            // the console's own class path passed to the compiler.
                            m_client.getDiscoveryClient().forceLoad(m_info, clazz, 0);
                            Map<String, byte[]> ret = JavaTools.compile(m_info, cp, new String[] { javaPath.getAbsolutePath() }, new String[] { m_srcPane.getText() });
                            // Every entry returned by the compiler, such as nested classes, is
                            // uploaded as a separate patch call.
                            for (Map.Entry<String, byte[]> entry : ret.entrySet()) {
                                s_log.debug("Patching " + entry.getKey());
                                m_client.uploadPatch(m_info, m_srcPane.getText(), entry.getValue());
                            }
                        } catch (Exception ex) {
                            m_mainConsole.onConsoleException(ex);
                        } finally {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    m_waitScreen.stop();
                                    SourceViewer.this.remove(m_waitScreen);
                                    SourceViewer.this.add(m_srcScrollPane, BorderLayout.CENTER);
                                    SourceViewer.this.revalidate();
                                    SourceViewer.this.repaint();
                                }
                            });
                        }
                    }
                }.start();
            }
        });
        m_viewInClasses.setToolTipText("Show details Classes view");
        m_viewInClasses.addActionListener(new ActionListener() {
            // Switches the console to this agent and selects the package node of the current class
            // in its Classes view.
            public void actionPerformed(ActionEvent e) {
                m_mainConsole.setSelectedAgent(m_info);
                ClassConsole classConsole = m_mainConsole.getManagementConsole(m_info).getClassesConsole();
                classConsole.selectPackageNode(m_className);
                classConsole.display();
            }
        });
        m_srcPane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Both key checks accept either CTRL or META as the modifier.
                if ((e.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.META_MASK)) != 0 && e.getKeyCode() == KeyEvent.VK_F5) {
                    reload(m_className, m_lineNo);
                }
                if ((e.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.META_MASK)) != 0 && e.getKeyCode() == KeyEvent.VK_S) {
                    // Invokes the commit button's first action listener directly, which is the one
                    // added in setupToolBar.
                    m_commit.getActionListeners()[0].actionPerformed(new ActionEvent(m_commit, ActionEvent.ACTION_PERFORMED, ""));
                }
            }
        });
        toolBar.add(new JLabel(" "));
        toolBar.add(expand);
        toolBar.add(collapse);
        toolBar.add(find);
        toolBar.add(replace);
        toolBar.add(attach);
        toolBar.add(align);
        toolBar.add(reload);
        toolBar.add(m_commit);
        toolBar.add(m_viewInClasses);
        return toolBar;
    }

    /**
     * Sets the <code>IAgentInfo</code> for this <code>SourceViewer</code>.
     * @param info <code>IAgentInfo</code>
     */
    public void setInfo(final IAgentInfo info) {
        m_info = info;
    }

    /**
     * Gets text containing this <code>SourceViewer</code>'s decompiled class.
     * @return <code>String</code>
     */
    public String getText() {
        // Returns the editor's current text, including any edits not yet committed.
        return m_srcPane.getText();
    }

    /**
     * Clears the source(text) pane.
     */
    public void clear() {
        // Highlights are removed along with the text so a scrolled-to line does not stay marked on
        // an empty pane.
        m_srcPane.removeAllLineHighlights();
        m_srcPane.setText("");
    }

    /**
     * Reloads the given class.  Gets legal agreement as needed, gets and formats
     * source code and updates panel with results.
     * @param className <code>String</code> name of class to reload
     * @return <code>true</code> if reload finished, <code>false</code> if user was given agreement screen and cancelled
     */
    public boolean reload(String className) {
        // Passing -1 keeps the remembered line if the class is unchanged and scrolls to the top.
        return reload(className, -1);
    }

    /**
     * Sets whether there should be a button to let the user "view in classes".
     * @param view <code>boolean</code>
     */
    public void setViewClass(boolean view) {
        m_viewInClasses.setVisible(view);
    }

    /**
     * Reloads the given class.  Gets legal agreement as needed, gets and formats
     * source code and updates panel with results.  This method will result in scrolling to the
     * <code>line</code> given.
     * @param className <code>String</code> name of class to reload
     * @param line <code>int</code>
     * @return <code>true</code> if reload finished, <code>false</code> if user was given agreement screen and cancelled
     */
    public boolean reload(String className, final int line) {
        // A value of -1 keeps the last remembered line for the same class, so a plain reload does
        // not forget the previous target.
        if (line != -1 || !Objects.equals(className, m_className)) {
            m_lineNo = line;
        }
        m_className = className;
        // Attached sources win: when ExtensionManager has text for the class, no whitelist check,
        // dialog or agent request happens and the call returns true.
        String src = ExtensionManager.getSource(className);
        if (src != null) {
            m_srcPane.removeAllLineHighlights();
            m_srcPane.setText(src);
            if (line > -1) {
                scrollToLine(line);
            } else {
                m_srcPane.setCaretPosition(0);
            }
            return true;
        }
        // A class is whitelisted when its name starts with any entry of Rules.getWhiteList.
        boolean legal = false;
        for (Object whiteListEntry : Rules.getWhiteList()) {
            String pack = (String)whiteListEntry;
            legal |= className.startsWith(pack);
        }
        // The stored flag is seeded with FALSE on first use, so it is only true after a remembered
        // agreement.
        Boolean agree = (Boolean)m_memory.get("agree");
        if (agree == null) {
            m_memory.put("agree", agree = Boolean.FALSE);
        }
        // An agreement made earlier in this session for a matching prefix counts even when nothing
        // was remembered.
        for (String agreed : s_agreedPackages) {
            if (className.startsWith(agreed)) {
                agree = Boolean.TRUE;
            }
        }
        if (!legal && !agree) {
            JPanel panel = new JPanel(new BorderLayout());
            JLabel label = new JLabel(LEGAL_WARNING);
            Font f = label.getFont();
            // The checkbox starts from agree, which is false whenever this dialog is reached.
            JCheckBox remember = new JCheckBox("Remember choice", agree);
            remember.setFont(new Font(f.getName(), f.getStyle(), 10));
            panel.add(label, BorderLayout.CENTER);
            panel.add(remember, BorderLayout.SOUTH);
            String[] options = new String[] { "OK", "Cancel" };
            int go = JOptionPane.showOptionDialog(this, panel, "Confirmation required",
                                                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                                  WARNING_ICON, options, options[0]);
            // Any answer other than OK, including closing the dialog, cancels and returns false
            // with the pane unchanged.
            if (go != JOptionPane.OK_OPTION) {
                return false;
            } else {
                // OK allows this load; only a ticked checkbox makes the agreement persist through
                // Memory.
                agree = true;
                if (remember.isSelected()) {
                    m_memory.put("agree", true);
                }
            }
        }
        // Whitelisted classes need no confirmation
        if (legal || agree) {
            // Stores a prefix of at most the first three package segments and never the last two
            // segments; for example "org.example.app.core.Main" gives "org.example.app.".
            String pack = "";
            String[] packs = className.split("\\.");
            for (int i = 0; i < Math.min(3, packs.length - 2); i++) {
                pack += packs[i] + ".";
            }
            s_agreedPackages.add(pack);
            m_srcPane.setText("Decompiling. Please wait...");
            // The agent request runs off the event thread, and the placeholder text stays until
            // the result is posted back through invokeLater.
            new Thread() {
                public void run() {
                    String src = null;
                    try {
                        // The m_align flag decides whether the agent returns line-aligned or
                        // style-formatted source.
                        src = m_client.getDiscoveryClient().getClassSrc(m_info, className, m_align);
                        // Blank source falls back to fetching the class bytecode and rendering it
                        // with Javap using the JDK tools path from JavaTools.
                        if (src.trim().isEmpty()) {
                            byte[] bytecode = m_client.getDiscoveryClient().getClassBytecode(m_info, className);
                            src = Javap.javap(JavaTools.getToolsPath(), bytecode);
                        }
                    } catch (Exception ex) {
                        m_mainConsole.onConsoleException(ex);
                    }
                    // On an exception the error goes to the console and src stays null, which is
                    // what gets set on the pane.
                    final String fsrc = src;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_srcPane.removeAllLineHighlights();
                            m_srcPane.setText(fsrc);
                            if (line > -1) {
                                scrollToLine(line);
                            } else {
                                m_srcPane.setCaretPosition(0);
                            }
                        }
                    });
                }
            }.start();
        }
        // True means the load was started, not finished, because the agent fetch completes later
        // on its own thread.
        return legal || agree;
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the "CompilationUnit" property, the one registered in the constructor, is acted on.
        String str = evt.getPropertyName();
        if ("CompilationUnit".equals(str)) {
            CompilationUnit cu = (CompilationUnit)evt.getNewValue();
            if (cu.getTypeDeclarationCount() > 0) {
                cu.getTypeDeclaration(0);
            }
            // With no parser notices the notices bar is hidden and commit is allowed; any notice
            // hides nothing and disables commit until a clean parse.
            if (cu.getParserNoticeCount() == 0) {
                m_noticesLabel.setText(null);
                m_noticesArea.setVisible(false);
                m_commit.setEnabled(true);
            } else {
                m_noticesArea.setVisible(true);
                final StringBuilder sb = new StringBuilder(" ");
                for (int i = 0; i < cu.getParserNoticeCount(); i++) {
                    ParserNotice pn = cu.getParserNotice(i);
                    // Each notice shows its message with a 1-based line (the parser's line plus
                    // one) and the column as reported.
                    sb.append(pn.getMessage()).append(" (").append(pn.getLine() + 1).append(", ").append(pn.getColumn()).append(")").append("\r\n");
                }
                m_noticesLabel.setText(sb.toString());
                m_commit.setEnabled(false);
            }
        }
    }

    /**
     * Opens any fold hiding the line, highlights it and scrolls so the line sits near the middle
     * of the visible area.
     */
    private void scrollToLine(int line) {
        try {
            // The caller's line is 1-based while the text area's line API is 0-based.
            int line1 = line - 1;
            final int offset = m_srcPane.getLineStartOffset(line1);
            m_srcPane.getFoldManager().ensureOffsetNotInClosedFold(offset);
            m_srcPane.addLineHighlight(line1, new Color(147, 196, 255));
            final int lineHeight = m_srcPane.getLineHeight();
            // Visible line count from the scroll pane height; for example 400 pixels at 16 pixels
            // per line gives 25 lines.
            int linesShowing = m_srcScrollPane.getHeight() / lineHeight;
            final int topLine = line1 - linesShowing / 2 > 0 ? line1 - linesShowing / 2 : 0;
            // The view position is set in a later event so it runs after events already queued,
            // such as layout for text just set.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JViewport viewport = m_srcScrollPane.getViewport();
                    viewport.setViewPosition(new Point(0, topLine * lineHeight));
                }
            });
        } catch (BadLocationException e) {
            m_mainConsole.onConsoleException(e);
        }
    }
}
