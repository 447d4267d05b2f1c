/*
 * Builds a Swing console that browses the classes of one agent, with a class tree on the left and
 * tabs on the right for metadata, source and, when the agent's heap can be walked, live instances.
 * The constructor only sets up the inherited view button, and setup builds all child views once,
 * on first use, then loads the tree. The public select methods and onIntercept call setup first,
 * so other consoles can drive this one before it has ever been opened, while clear and reload do
 * nothing until then. Selecting a tree node clears every view and reloads only the ones that match
 * the node and the current tab, and switching tabs loads source or instances on demand. A toolbar
 * opens a frame listing the session's interception rules, which can be committed back to the
 * agent.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.JarOpener;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

@SuppressWarnings("serial")
public class ClassConsole extends AbstractAgentConsole {
    /**
     * Line separator used when building the rules text, so the listing matches the local
     * platform's line endings.
     */
    private static final String CR = System.getProperty("line.separator");

    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon CLASS_ICON = AgentConsole.getIcon("javaModule.png");
    private static final Icon INTERCEPT_ICON = AgentConsole.getIcon("RulesAdditional_24.png");
    private static final Icon VSE_RECORD_ICON = AgentConsole.getIcon("vse_record.png");
    private static final Icon DOWNLOAD_ICON = AgentConsole.getIcon("ImportDB_24.png");

    /**
     * The views below stay null until setup creates them, which is why clear and reload check the
     * inherited m_setup flag and the other entry points call setup.
     */
    private ClassTreeView m_classesTree = null;
    private JTabbedPane m_tabPane = new JTabbedPane();
    private ClassInfoView m_classInfoView;
    private MethodsViewer m_methodsViewer;
    private SourceViewer m_srcViewer;
    private InstanceTreeView m_instancesTree;
    /**
     * Bottom strip that shows either the selected class's declaration, with clickable supertypes,
     * or a class count for a package node; it is emptied and rebuilt on each selection.
     */
    private JPanel m_classLabel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    private JButton m_viewDynamicRules;
    private JButton m_viewInVSE;

    public ClassConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        super(mainConsole, info, dimension, location);

        m_view.setIcon(CLASS_ICON);
        m_view.setToolTipText("Show classes Window");
        m_view.setText("Classes");
    }

    /**
     * The flag is set before anything is built, so a call that reaches setup again while it is
     * still building returns at once instead of creating a second set of views.
     */
    @Override
    public void setup() {
        if (m_setup)
            return;
        m_setup = true;

        m_classesTree = new ClassTreeView(m_mainConsole, m_info);
        m_classInfoView = new ClassInfoView(m_mainConsole, m_info);
        m_methodsViewer = new MethodsViewer(m_mainConsole, m_info, false);
        m_instancesTree = new InstanceTreeView(m_mainConsole, m_info);
        m_srcViewer = new SourceViewer(m_mainConsole, m_info);
        m_srcViewer.setViewClass(false);

        // Both helpers read m_methodsViewer and m_classesTree, so they must run after those are
        // created; the toolbar buttons they make are added below.
        setupToolBar();
        setupListeners();

        JPanel metadata = new JPanel(new BorderLayout());
        metadata.setBorder(null);
        metadata.add(m_methodsViewer, BorderLayout.NORTH);
        metadata.add(m_classInfoView, BorderLayout.CENTER);
        m_classLabel.add(new JLabel(" "));  // we're used to this space
        // The listeners rely on fixed tab indexes: 0 is Metadata, 1 is Source and 2 is Live
        // Instances, and the third tab exists only for heap-walkable agents.
        m_tabPane.addTab("Metadata", metadata);
        m_tabPane.addTab("Source", m_srcViewer);
        if (m_info.isHeapWalkable())
            m_tabPane.addTab("Live Instances", m_instancesTree);

        JSplitPane classSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_classesTree, m_tabPane);
        classSplitter.setDividerLocation(300);

        setLayout(new BorderLayout());
        add(classSplitter, BorderLayout.CENTER);
        add(m_classLabel, BorderLayout.SOUTH);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(m_viewInVSE);
        toolBar.add(m_viewDynamicRules);
        add(toolBar, BorderLayout.NORTH);

        setFrameIcon(NO_ICON);
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

        // In applet mode the split pane, its divider and the panels are forced to white.
        if (AgentConsole.isApplet()) {
            classSplitter.setBackground(Color.white);
            classSplitter.setUI(new CustomSplitPaneUI(Color.white));
            metadata.setBackground(Color.white);
            m_classesTree.setBackground(Color.white);
            m_tabPane.setBackground(Color.white);
            m_classLabel.setBackground(Color.white);
        }

        // Must follow setting m_setup, because reload returns early while the flag is false.
        reload();
    }

    /**
     * Creates both toolbar buttons; the rules button builds a new frame on each click from the
     * current interception cache.
     */
    private void setupToolBar() {
        m_viewDynamicRules = new JButton("View added rules", INTERCEPT_ICON);
        m_viewDynamicRules.setToolTipText("View what methods were added for interception during this session.");
        m_viewDynamicRules.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                JInternalFrame rulesFrame = new JInternalFrame("Rules for this session", true, true, true, false);
                rulesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                rulesFrame.getContentPane().setLayout(new BorderLayout());

                JPanel rootPane = new JPanel(new BorderLayout());
                final RSyntaxTextArea ed = new RSyntaxTextArea();
                ed.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVA);
                ed.setEditable(false);
                RTextScrollPane scrollPane = new RTextScrollPane(ed);

                // The text starts with two blank lines and a '#' header naming the agent and the
                // current time, followed by one line per cached method, for example "intercept
                // class=a.B method=run signature=()V delay=false".
                StringBuilder text = new StringBuilder(CR + CR);
                text.append("# Rules added by ").append(new AgentInfo2().getName()).append(" at ")
                    .append(new Date());
                text.append(CR).append(CR);
                // Captured as a final local so the anonymous listeners can reach it; the commit
                // goes to the same agent whose rules are listed.
                final IAgentInfo info = m_info;
                for (MethodInfo mi : m_methodsViewer.getInterceptionCache(info)) {
                    text.append("intercept class=").append(mi.getClassName())
                    	.append(" method=").append(mi.getMethod())
                    	.append(" signature=").append(mi.getSignature())
                    	.append(" delay=").append(mi.isDelay()).append(CR);
                }
                ed.setText(text.toString());

                JToolBar tb = new JToolBar();
                tb.setFloatable(false);
                JButton commit = new JButton("Commit Rules", DOWNLOAD_ICON);
                // Sends the editor's current text; the editor is read-only, so this is the
                // generated listing. A failed call is reported to the main console and the frame
                // stays open.
                commit.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            m_client.getDiscoveryClient().commitRules(info, ed.getText());
                        } catch (JMSInvocationException e1) {
                            m_mainConsole.onConsoleException(e1);
                        }
                    }
				});
                tb.add(commit);

                rootPane.add(tb, BorderLayout.PAGE_START);
                rootPane.add(scrollPane, BorderLayout.CENTER);
                rulesFrame.setContentPane(rootPane);

                // The frame is added to the same desktop pane as this console and given the same
                // size.
                getDesktopPane().add(rulesFrame);
                rulesFrame.setSize(getSize());
                rulesFrame.setVisible(true);
            }
        });
        // Hidden while the cache is empty; onIntercept makes it visible once a method is
        // intercepted.
        m_viewDynamicRules.setVisible(!m_methodsViewer.getInterceptionCache(m_info).isEmpty());
        m_viewInVSE = new JButton("View in VSE", VSE_RECORD_ICON);
        m_viewInVSE.setToolTipText("View class in VSE Console");
        m_viewInVSE.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Only a selected class node leads to the VSE console; package and archive
					// nodes are ignored.
					DefaultMutableTreeNode node = m_classesTree.getLastSelectedPathComponent();
                    if (node != null && node.getUserObject() instanceof ClassNode) {
                        ClassNode cn = ((ClassNode) node.getUserObject());
                        String clazz = cn.getFullPath();
						// Switches to the VSE console before asking it to show the class, so the
						// match appears in the visible console.
						m_mainConsole.selectConsole(m_mainConsole.getVSEConsole());
						m_mainConsole.getVSEConsole().showClassMatch(clazz);
                    }
				} catch (Exception e1) {
                    m_mainConsole.onConsoleException(e1);
                }
			}
		});
    }

    /**
     * Wires tab changes, tree selection and the class info view's own tree together.
     */
    private void setupListeners() {
        m_tabPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Tab changes matter only when a single class leaf is selected; package nodes and
                // empty selections are ignored.
                DefaultMutableTreeNode node = m_classesTree.getLastSelectedPathComponent();
                if (node == null || !node.isLeaf())
                    return;

                Object o = node.getUserObject();
                if (o instanceof ClassNode) {
                    ClassNode cn = (ClassNode) node.getUserObject();
                    // Empty text means the source has not been loaded since the last selection,
                    // because the selection listener clears the viewer. If loading fails, the
                    // Metadata tab is chosen, which re-enters this listener with index 0 and does
                    // nothing.
                    if (m_tabPane.getSelectedIndex() == 1 && m_srcViewer.getText().isEmpty()) {
                        if (!m_srcViewer.reload(cn.getFullPath()))
                            m_tabPane.setSelectedIndex(0);
                    } else if (m_tabPane.getSelectedIndex() == 2)
                        m_instancesTree.reload(cn.getFullPath());
                }
            }
        });
        m_classesTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Everything is cleared first, so no data from the previous selection survives,
                // even when the new selection is empty.
                m_classInfoView.clear();
                m_methodsViewer.clear();
                m_instancesTree.clear();
                m_srcViewer.clear();
                m_classLabel.removeAll();
                m_classLabel.add(new JLabel(" "));  // we're used to this space
                m_classLabel.revalidate();
                m_classLabel.repaint();

                DefaultMutableTreeNode node = m_classesTree.getLastSelectedPathComponent();
                if (node == null)
                    return;  // Nothing Selected

                Object o = node.getUserObject();
                // A non-leaf node only gets a count of the classes beneath it, for example "42
                // classes".
                if (!node.isLeaf()) {
                    m_classLabel.add(new JLabel(TreeUtils.getLeavesCount(node) + " classes"));
                } else if (o instanceof ClassNode) {
                    ClassNode cn = (ClassNode) node.getUserObject();
                    // Source is loaded straight away only when the Source tab is showing; on
                    // failure the view falls back to Metadata.
                    if (m_tabPane.getSelectedIndex() == 1 && !m_srcViewer.reload(cn.getFullPath()))
                        m_tabPane.setSelectedIndex(0);
                    m_classInfoView.reload(cn.getFullPath());
                    m_methodsViewer.reload(cn.getFullPath());
                    // Read after the methods viewer has reloaded, so it describes the class just
                    // selected.
                    ClassInfo ci = m_methodsViewer.getClassInfo();
                    // The declaration strip, such as "public final Foo extends Bar implements A, B
                    // found in x.jar", is built only in package view, where its links can select
                    // matching package or archive nodes.
                    if (m_classesTree.isViewingByPackage()) {
                        m_classLabel.add(new JLabel(Modifier.toString(ci.getModifiers())));
                        m_classLabel.add(new JLabel(ci.getName()));
                        if (ci.getSuperName() != null) {
                            m_classLabel.add(new JLabel("extends"));
                            JLinkLabel superLabel = new JLinkLabel(ci.getSuperName(), ci.getSuperName());
                            superLabel.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    // The handler selects the package node named by the event's
                                    // action command.
                                    selectPackageNode(e.getActionCommand());
                                }
                            });
                            m_classLabel.add(superLabel);
                        }
                        if (ci.getInterfaceNames().size() > 0)
                            m_classLabel.add(new JLabel("implements"));
                        for (Iterator j = ci.getInterfaceNames().iterator(); j.hasNext(); ) {
                            String ifcName = (String) j.next();
                            // Every interface label except the last gets a trailing comma, so two
                            // interfaces A and B show as "A, " and "B".
                            JLinkLabel ifcLabel = new JLinkLabel(ifcName + (j.hasNext() ? ", " : ""), ifcName);
                            ifcLabel.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    selectPackageNode(e.getActionCommand());
                                }
                            });
                            m_classLabel.add(ifcLabel);
                        }
                        if (ci.getArchive() != null) {
                            m_classLabel.add(new JLabel("found in"));
                            JLinkLabel archiveLabel = new JLinkLabel(ci.getArchive(), ci.getArchive());
                            archiveLabel.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    selectArchiveNode(e.getActionCommand());
                                }
                            });
                            m_classLabel.add(archiveLabel);
                        }
                    }
                    if (m_tabPane.getSelectedIndex() == 2)
                        m_instancesTree.reload(cn.getFullPath());
                }
                // An archive node is fetched from the agent as a local file and opened; on a fetch
                // error the exception is reported and the method returns before the final
                // revalidate.
                if (o instanceof URL) {
                    URL url = (URL) o;
                    File archive;
                    try {
                        archive = m_client.getDiscoveryClient().getFile(m_info, url.getFile(), null);
                    } catch (JMSInvocationException e1) {
                        m_mainConsole.onConsoleException(e1);
                        return;
                    } catch (IOException e1) {
                        m_mainConsole.onConsoleException(e1);
                        return;
                    }
                    JarOpener.openArchive(archive);
                }

                // Labels were added after the earlier repaint, so the strip has to be laid out and
                // painted again.
                m_classLabel.revalidate();
                m_classLabel.repaint();
            }
        });
        // Picking a class inside the info view jumps the main tree to that class, but only in
        // package view, where class names match node paths.
        m_classInfoView.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                if (m_classesTree.isViewingByPackage()) {
                    ClassNode cn = m_classInfoView.getLastSelectedClassNode();
                    if (cn != null)
                        selectPackageNode(cn.getName());
                }
            }
        });
    }

    /**
     * Does nothing before setup, since the views do not exist yet.
     */
    public void clear() {
        if (!m_setup)
            return;
        m_classesTree.clear();
        m_classInfoView.clear();
        m_methodsViewer.clear();
        m_srcViewer.clear();
        m_instancesTree.clear();
        m_classLabel.removeAll();
        m_classLabel.add(new JLabel(" "));  // we're used to this space
        m_classLabel.revalidate();
        m_classLabel.repaint();
    }

    /**
     * Clears the detail views first so that nothing stale remains while the tree reloads.
     */
    public void reload() {
        if (!m_setup)
            return;
        clear();
        m_classesTree.reload();
    }

    /**
     * Calling setup here lets other consoles navigate to a class even if this window was never
     * opened.
     */
    public void selectPackageNode(String path) {
        setup();
        m_classesTree.selectPackageNode(path);
    }

    public void selectArchiveNode(String path) {
        setup();
        m_classesTree.selectArchiveNode(path);
    }

    /**
     * The arguments are not used; any interception just makes the rules button visible.
     */
    public void onIntercept(IAgentInfo info, MethodInfo mi) {
        setup();
        m_viewDynamicRules.setVisible(true);
    }

    /**
     * Selects the method's class, shows the Metadata tab, then highlights the method in the
     * methods viewer.
     */
    public void selectMethod(MethodInfo mi) {
        setup();
        m_classesTree.selectPackageNode(mi.getClassName());
        m_tabPane.setSelectedIndex(0);
        m_methodsViewer.setSelectedMethodInfo(mi);
    }

    public void selectSource(MethodInfo mi, int line) {
        setup();
        m_classesTree.selectPackageNode(mi.getClassName());
        // The first registered change listener is removed during the switch, so its handler does
        // not run on this programmatic selection and does not load the source without the line;
        // the source is then loaded with the requested line, falling back to Metadata if that
        // fails.
        ChangeListener listener = m_tabPane.getChangeListeners()[0];
        m_tabPane.removeChangeListener(listener);
        m_tabPane.setSelectedIndex(1);
        m_tabPane.addChangeListener(listener);  // order is important
        if (!m_srcViewer.reload(mi.getClassName(), line))
            m_tabPane.setSelectedIndex(0);
    }
}
