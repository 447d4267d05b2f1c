/*
 * Builds an internal wizard window that collects options for generating assets from recorded
 * transactions like the referring frame, then runs an externally loaded command-line tool by
 * reflection on a background thread. launch creates, sizes, centers and shows the window, while
 * key listeners and the project browser call validateSelections to gate the Generate button. The
 * button calls generate while no run is active and cancel otherwise, with m_generating telling the
 * two apart. generate builds argument strings from the selected tab, loads matching frames through
 * the transaction client, invokes the tool's static execute method, then disposes the window and
 * reports the outcome to the main console. The tool class, the root-logger handler flag and the
 * last project directory are static, so all windows share them.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.devconsole.ui.LabeledControl;
import com.obvelor.lisa.remote.plumbing.ILoggingListener;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.LisaUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Provides access to launch the BVT and VSE asset generation tool
 *
 */
public class GenerationConsole extends JInternalFrame {

    private static final Icon NO_ICON  = AgentConsole.getIcon("noicon.png");
    private static final Icon GENERATE = AgentConsole.getIcon("call_jms.png");
    private static final Icon WAIT_ICON = AgentConsole.getIcon("wait.gif");

    /**
     * Tool class cached by getPFToolClass for every window; it stays null while loading fails, so
     * each later call tries again.
     */
    private static Class s_pfToolClass;
    /**
     * Set once the forwarding handler is on the root logger, so later runs don't strip and replace
     * handlers again.
     */
    private static boolean s_hasNotificationListener = false;
    /**
     * Last project directory picked with the browse button; it becomes the next window's default
     * project and the chooser's start folder, and while empty the agent directory is used instead.
     */
    private static String s_lastDir = "";

    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private TransactionFrame m_referer;
    /**
     * True from a Generate click until the worker finishes or cancel runs; it decides whether the
     * button starts or cancels.
     */
    private boolean m_generating;

    private JTextField m_name = new JTextField();
    private JTextField m_dir  = new JTextField();
    private JTabbedPane m_tabs = new JTabbedPane();
    private JCheckBox m_consolidated = new JCheckBox();
    private JCheckBox m_tfExec = new JCheckBox();
    private JCheckBox m_magic = new JCheckBox();

    private JCheckBox m_stateless = new JCheckBox();
    private JComboBox m_unknown = new JComboBox();

    private JTextField m_columnDef = new JTextField();

    private JSpinner m_maxFrames = new JSpinner();

    private JButton m_generate = new JButton("Generate", GENERATE);

    /**
     * Launch the generation console with the given information
     * @param mainConsole the handle to the parent app
     * @param info the referring agent
     * @param frame the referring frame
     */
    public static void launch(AgentConsole mainConsole, IAgentInfo info, TransactionFrame frame) {
        // setSize after pack replaces the packed size with 380x350 before centering, e.g. a DB
        // console at (100,50) sized 800x600 puts this window at x = 100+400-190 = 310, y =
        // 50+300-175 = 175.
        GenerationConsole gen = new GenerationConsole(mainConsole, info, frame);
        gen.pack();
        gen.setVisible(true);
        gen.setSize(new Dimension(380, 350));
        Point dbLoc = mainConsole.getDBConsole().getLocation();
        Dimension dbSize = mainConsole.getDBConsole().getSize();
        gen.setLocation(dbLoc.x + (dbSize.width / 2) - (gen.getWidth() / 2),
                dbLoc.y + (dbSize.height / 2) - (gen.getHeight() / 2));
        // Selection is attempted only after the frame is on the desktop; a veto just leaves it
        // unselected.
        mainConsole.getManagementConsole().getDesktop().add(gen);
        try {
            gen.setSelected(true);
        } catch (PropertyVetoException e) {
            // do nothing
        }
    }

    public GenerationConsole(AgentConsole mainConsole, IAgentInfo info, TransactionFrame frame) {
        // Resizable and closable, but neither maximizable nor iconifiable; the palette layer keeps
        // it above frames on the default layer.
        super("Asset Generation Wizard", true, true, false, false);
        m_mainConsole = mainConsole;
        m_info = info;
        m_referer = frame;
        setFrameIcon(NO_ICON);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayer(JLayeredPane.PALETTE_LAYER);

        setTitle("Asset Generation Wizard");

        JPanel main = new JPanel(new BorderLayout());

        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        //NORTH
        JPanel hPanel = new JPanel(new GridLayout(0, 1, 3, 0));

        // REFERRING FRAME Info
        JLabel header = new JLabel("Referring Frame: " + FrameUtils.getDisplay(frame));
        Font f = header.getFont();
        Font f2 = new Font(f.getName(), Font.BOLD, f.getSize());
        header.setFont(f2);

        // Name Info
        m_name.setPreferredSize(new Dimension(200, 25));
        m_name.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent ke) {
                validateSelections();
            }
        });
        final JPanel loc = new JPanel();
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JFileChooser chooser = new JFileChooser();
                // Starts in the last chosen project folder, or the agent directory when none was
                // chosen yet.
                String curDir = s_lastDir.isEmpty() ? FileUtils.getAgentDir() : s_lastDir;
                chooser.setCurrentDirectory(new File(curDir));
                chooser.setAcceptAllFileFilterUsed(false);

                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        // Shows only folders and the one project file name, so the user can pick
                        // either the folder or its project file.
                        return f.isDirectory() || f.getName().equals("lisa.project");
                    }

                    public String getDescription() {
                        return "Lisa Projects";
                    }
                });

                if (chooser.showOpenDialog(GenerationConsole.this) == JFileChooser.APPROVE_OPTION) {
                    File proj = chooser.getSelectedFile();
                    // A picked project file is turned into its parent folder, so m_dir holds a
                    // directory either way.
                    if (!proj.isDirectory()) {
                        proj = proj.getParentFile();
                    }
                    m_dir.setText(proj.getAbsolutePath());
                    s_lastDir = m_dir.getText();
                    validateSelections();
                }
            }
        });

        m_dir.setText(s_lastDir);
        m_dir.setPreferredSize(new Dimension(200, 25));
        m_dir.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent ke) {
                validateSelections();
            }
        });
        // Default asset name is class.method of the referring frame, e.g. Sample.sample for the
        // frame built in main.
        m_name.setText(m_referer.getClassName() + '.' + m_referer.getMethod());
        loc.add(new JLabel("Name:        "));
        loc.add(m_name);
        loc.add(new JLabel("           "));

        final JPanel loc2 = new JPanel();
        loc2.add(new JLabel("Project:       "));
        loc2.add(m_dir);
        loc2.add(browse);

        m_maxFrames.setPreferredSize(new Dimension(200, 25));
        // Default 100, range 0 to 10000 in steps of 100; loadMatchingTransactions reads this as
        // the frame limit.
        m_maxFrames.setModel(new SpinnerNumberModel(100, 0, 10000, 100));

        final JPanel loc3 = new JPanel();
        loc3.add(new JLabel("Max Frames:"));
        loc3.add(m_maxFrames);
        loc3.add(new JLabel("           "));

        hPanel.add(header);
        hPanel.add(loc);
        hPanel.add(loc2);
        hPanel.add(loc3);

        main.add(hPanel, BorderLayout.PAGE_START);

        // CENTER
        JPanel baselinePanel = new JPanel(new GridLayout(0, 1, 10, 0));
        JPanel vsePanel = new JPanel(new GridLayout(0, 1, 10, 0));
        JPanel dataPanel = new JPanel();

        // Tab order matters: buildArguments treats index 0 as baseline, 1 as virtualize and 2 as
        // column definitions.
        m_tabs.add("Baseline", baselinePanel);
        m_tabs.add("VSE", vsePanel);
        m_tabs.add("Data", dataPanel);

        // Add custom tab labels so we can manage the text and size
        JLabel l1 = new JLabel("Baseline", SwingConstants.CENTER);
        JLabel l2 = new JLabel("VSE", SwingConstants.CENTER);
        JLabel l3 = new JLabel("Data", SwingConstants.CENTER);
        // All three tab labels get the same 70x18 size and a 12-point font so the tabs have equal
        // width.
        int width = 70;
        Font f4 = new Font(f.getName(), f.getStyle(), 12);
        l1.setPreferredSize(new Dimension(width, 18));
        l2.setPreferredSize(new Dimension(width, 18));
        l3.setPreferredSize(new Dimension(width, 18));
        l1.setFont(f4);
        l2.setFont(f4);
        l3.setFont(f4);

        m_tabs.setTabComponentAt(0, l1);
        m_tabs.setTabComponentAt(1, l2);
        m_tabs.setTabComponentAt(2, l3);

        main.add(m_tabs, BorderLayout.CENTER);

        baselinePanel.add(new LabeledControl("consolidated", "Consolidated", m_consolidated));
        baselinePanel.add(new LabeledControl("force-tf", "Use TFExec Step", m_tfExec));
        baselinePanel.add(new LabeledControl("magic", "Use Magic Dates", m_magic));

        // Item order is relied on by buildArguments: index 0 maps to no_match and index 1 to
        // no_hijack.
        m_unknown.addItem("No Match");
        m_unknown.addItem("No Hijack");
        m_unknown.setSelectedIndex(0);

        vsePanel.add(new LabeledControl("stateless", "Stateless", m_stateless));
        vsePanel.add(new LabeledControl("unkown", "Unkown Response", m_unknown));

        dataPanel.add(new LabeledControl("coldef", "Metadata CSV ", m_columnDef));
        JButton browse2 = new JButton("...");
        browse2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);

                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().endsWith(".csv");
                    }

                    public String getDescription() {
                        return "csv files";
                    }
                });

                if (chooser.showOpenDialog(GenerationConsole.this) == JFileChooser.APPROVE_OPTION) {
                    String csv = chooser.getSelectedFile().getAbsolutePath();
                    m_columnDef.setText(csv);
                }
            }
        });

        dataPanel.add(browse2);
        dataPanel.add(new JLabel());

        // SOUTH
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        tb.add(Box.createHorizontalGlue());
        // Enabled at first only when a remembered project path exists; after an edit,
        // validateSelections also requires a non-blank name and an existing directory.
        m_generate.setEnabled(!m_dir.getText().isEmpty());
        m_generate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!m_generating)
                    generate();
                else
                    cancel();
            }
        });

        JPanel butPanel = new JPanel(new BorderLayout());
        butPanel.add(m_generate, BorderLayout.CENTER);

        tb.add(butPanel, BorderLayout.CENTER);

        // On Windows with a minor version below 6, or 6 with a revision below 10, the button drops
        // its content fill and paints opaque.
        if (VersionUtils.isWindows()) {
            if ((VersionUtils.getMinorVersion() == 6 && VersionUtils.getRevision() < 10)
                    || VersionUtils.getMinorVersion() < 6) {
                m_generate.setContentAreaFilled(false);
                m_generate.setOpaque(true);
            }
        }

        main.add(tb, BorderLayout.PAGE_END);

        add(main);
    }

    private void generate() {
        try {
            m_generating = true;
            // Arguments are built on the event thread before the worker starts, so option changes
            // made during the run don't alter them.
            final List<String> args = buildArguments();
            final Class pfToolClass = getPFToolClass();
            if (pfToolClass == null)
                throw new UnsupportedOperationException("Invalid LISA location or this version does not support this functionality");

            // Needs a public static execute(String[], List, TransactionFrame); if it is missing,
            // the outer catch clears m_generating and reports the error.
            final Method pfToolExecute = pfToolClass.getMethod("execute",
                    new Class[] { String[].class, List.class, TransactionFrame.class });

            Log.getLogger().info("Invoking PF CmdLine Tool with arguments: " + args);
            m_generate.setToolTipText("Generating Assets. Please wait...");
            // Installs the root-logger forwarder before the run so warnings logged by the tool
            // reach the main console.
            setNotificationListener(m_mainConsole);
            new Thread() {
                public void run() {
                    // The worker's own context loader is kept so finally can put it back after the
                    // tool's loader is swapped in.
                    ClassLoader pl = Thread.currentThread().getContextClassLoader();
                    ClassLoader cl = pfToolExecute.getDeclaringClass().getClassLoader();
                    // One-element arrays let the Runnables posted to the event thread read values
                    // the worker sets later.
                    final int ret[] = new int[1];
                    final int tot[] = new int[1];
                    // Previous decryption flag, restored in finally so the run leaves the global
                    // setting as it found it.
                    boolean decrypt = AgentSM.isDecryptionActive();
                    try {
                        // enable decryption while reading the frames from the
                        // repository
                        AgentSM.setDecryptionActive(true);

                        List<TransactionFrame> frames = loadMatchingTransactions();
                        tot[0] = frames.size();
                        Log.getLogger().info("Applying asset generation algorithm to " + tot[0] + " matching frames...");
                        // Button text changes go through invokeLater because this code runs on the
                        // worker thread, not the event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                m_generate.setText("Generating...");
                                m_generate.setToolTipText("Generating from " + tot[0] + " frames...Click to cancel.");
                            }
                        });

                        // Only the invoke runs with the tool's loader as context loader; frame
                        // loading above still uses the original one.
                        Thread.currentThread().setContextClassLoader(cl);
                        // remove any existing .pfi file before generating
                        File pfi = new File(m_dir.getText() + File.separator + m_name.getText() + ".pfi");
                        if (pfi.exists())
                            pfi.delete();

                        // Null target because execute is static; the frames and referring frame
                        // are handed straight to the tool.
                        pfToolExecute.invoke(null, args.toArray(new String[args.size()]), frames, m_referer);
                        ret[0] = 0;
                    } catch (Exception e) {
                        // The exception is reported here, and return still runs finally, which
                        // then also posts the generic error message since the code stays 5.
                        ret[0] = 5;
                        m_mainConsole.onConsoleException(e);
                        return;
                    } finally {
                        // Decryption flag and context loader are restored on every exit path,
                        // including failures and the early return.
                        AgentSM.setDecryptionActive(decrypt);
                        Thread.currentThread().setContextClassLoader(pl);
                        // do something on completion
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The window is disposed on the event thread whatever the outcome,
                                // before the result is reported.
                                dispose();
                                if (ret[0] == 0) {
                                    m_mainConsole.onConsoleNotification("Generation process completed successfully on " + tot[0] + " frames.");
                                } else if (ret[0] == 3) {//Invalid options
                                    m_mainConsole.onConsoleException(new Exception("Invalid Arguments: " + args));
                                } else {
                                    m_mainConsole.onConsoleException(new Exception("Generation process completed with errors on " + tot[0] + " frames."));
                                }
                            }
                        });
                        // Cleared on the worker thread once the completion message is queued, so a
                        // new click can start another run.
                        m_generating = false;
                    }
                }
            }.start();
        } catch (Exception e) {
            m_generating = false;
            m_mainConsole.onConsoleException(e);
        }
    }

    /**
     * Calls the tool's static no-argument cancel and returns the button to its idle label, icon
     * and tooltip; m_generating is cleared in finally even when the class or method cannot be
     * found.
     */
    private void cancel() {
        try {
            Class pfToolClass = getPFToolClass();
            if (pfToolClass == null)
                throw new UnsupportedOperationException("Invalid LISA location or this version does not support this functionality");

            Method pfToolCancel = pfToolClass.getMethod("cancel");
            pfToolCancel.invoke(null);
            m_mainConsole.onConsoleNotification("Generation process cancelled by user request");
            m_generate.setText("Generate");
            m_generate.setIcon(GENERATE);
            m_generate.setToolTipText(null);
        } catch (Exception e) {
            m_mainConsole.onConsoleException(e);
        } finally {
            m_generating = false;
        }
    }

    /**
     * Always starts with the project path, then adds only the options of the selected tab, e.g.
     * the Baseline tab with Consolidated ticked gives [--to-project=C:\p,
     * --baseline=Sample.sample, --consolidated].
     */
    private List<String> buildArguments() {
        List<String> args = new ArrayList<String>();
        args.add("--to-project=" + m_dir.getText());
        if (m_tabs.getSelectedIndex() == 0) {
            args.add("--baseline=" + m_name.getText());
            if (m_consolidated.isSelected()) {
                args.add("--consolidated");
            }
            if (m_tfExec.isSelected()) {
                args.add("--force-tf-steps");
            }
            if (m_magic.isSelected()) {
                args.add("--magic-dates");
            }
        }
        if (m_tabs.getSelectedIndex() == 1) {
            args.add("--virtualize=" + m_name.getText());
            if (m_stateless.isSelected()) {
                args.add("--force-stateless");
            }
            if (m_unknown.getSelectedIndex() == 0) {
                args.add("--unknown-request-action=no_match");
            }
            if (m_unknown.getSelectedIndex() == 1) {
                args.add("--unknown-request-action=no_hijack");
            }

        }

        if (m_tabs.getSelectedIndex() == 2) {
            args.add("--column-def=" + m_columnDef.getText());
        }
        return args;
    }

    /**
     * Enables Generate only for a non-blank name and a trimmed project path that is an existing
     * directory; it runs on each key release and after browsing.
     */
    private void validateSelections() {
        m_generate.setEnabled(m_name.getText().trim().length() > 0
                && new File(m_dir.getText().trim()).isDirectory());
    }

    /**
     * Loads the tool class through the loader from LisaUtils on first use; any failure is
     * swallowed and null returned, which callers turn into an UnsupportedOperationException.
     */
    private Class getPFToolClass() {
        if (s_pfToolClass == null) {
            try {
                ClassLoader cl = LisaUtils.getLisaClassLoader();
                s_pfToolClass = cl.loadClass("com.obvelor.lisa.pathfinder.PathfinderCmdLineTool");
            } catch (Exception e) {
                // nothing to be done
            }
        }
        return s_pfToolClass;
    }

    /**
     * Walks from the global logger up to the root, removes every handler on it, and adds one that
     * forwards records to the given listener; the static flag limits this to once per JVM.
     */
    private void setNotificationListener(final ILoggingListener listener) {
        if (!s_hasNotificationListener) {
            // find the root logger and get rid of all Handlers
            Logger root = Logger.global;
            while (root.getParent() != null)
                root = root.getParent();

            Handler hs[] = root.getHandlers();
            // Handlers are re-read after each removal and the first one dropped until the array is
            // empty.
            while (hs.length > 0) {
                root.removeHandler(hs[0]);
                hs = root.getHandlers();
            }

            // add a Handler which will pass on the messages received to the main
            // console
            root.addHandler(new Handler() {
                public void publish(LogRecord r) {
                    // Only records above INFO that don't come from the System.err logger are
                    // forwarded, as level-2 notifications carrying the message and the throwable's
                    // text, or an empty string.
                    if (r.getLevel().intValue() > Level.INFO.intValue() && !"System.err".equals(r.getLoggerName()))
                        listener.onLogReceived(new Notification(2, r.getMessage(), r.getThrown() != null ? StringUtils.toString(r.getThrown()) : ""));
                }

                public void flush() {
                }

                public void close() throws SecurityException {
                }
            });

            s_hasNotificationListener = true;
        }
    }

    private List<TransactionFrame> loadMatchingTransactions() throws SQLException {
        TransactionsClient tc = AgentClient.getInstance().getTransactionClient();
        // Spinner value unboxed from the model's Integer; the default of 100 is used unless the
        // user changed it.
        int maxFrames = (Integer) m_maxFrames.getValue();
        // Passes 0 and ten times the limit (1000 for the default 100), a date range from the epoch
        // to now, and the referring frame's category, class and method; GenerationCallback
        // receives the referring frame and the limit.
        return tc.getTransactions(0, 10 * maxFrames, new Date(0), new Date(), null, m_referer.getCategory(),
                m_referer.getClassName(), m_referer.getMethod(), null, null, 0, null, 0, null, 0, true, false,
                new GenerationCallback(m_referer, maxFrames));
    }

    /**
     * Debugging
     */
    public static void main(String... args) throws Exception {
        // Sets the Nimbus look and feel and launches with a stub frame named Sample.sample and no
        // console or agent info.
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
        TransactionFrame tf = new TransactionFrame();
        tf.setClassName("Sample");
        tf.setMethod("sample");

        GenerationConsole.launch(null, null, tf);
    }
}
