/*
 * Builds a panel with a toolbar on top and, below it, a desktop pane of internal console frames,
 * choosing the frames by the agent info passed in. With null info it shows the pathfinder views.
 * Otherwise it shows the management views, adding the class and VSE views only for agents and the
 * code view for agents or brokers. Every frame created gets an activation listener that calls its
 * setup(), and setupToolbar then places the frames' buttons. Agent status, stats and notification
 * callbacks are passed on to the overview and threads consoles when they exist.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.management.ClassConsole;
import com.obvelor.lisa.remote.devconsole.management.CodeConsole;
import com.obvelor.lisa.remote.devconsole.management.FileManagerConsole;
import com.obvelor.lisa.remote.devconsole.management.LoggingConsole;
import com.obvelor.lisa.remote.devconsole.management.OverviewConsole;
import com.obvelor.lisa.remote.devconsole.management.SQLConsole;
import com.obvelor.lisa.remote.devconsole.management.ScriptConsole;
import com.obvelor.lisa.remote.devconsole.management.TerminalConsole;
import com.obvelor.lisa.remote.devconsole.management.ThreadsConsole;
import com.obvelor.lisa.remote.devconsole.management.VSEConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.DBConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.OperationsConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TicketConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionConsole;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.IStatsEventListener;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.IdentityHashSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Painter;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Management console: pathfinder views when no agent is given, otherwise
 * the management views for that agent.
 *
 */
public class ManagementConsole extends JPanel implements IAgentEventListener, IStatsEventListener, INotificationListener {
  /**
   * Loaded once for the class and shared by the help button of every instance.
   */
  private static final Icon HELP_ICON = AgentConsole.getIcon("help.png");

  private AgentConsole m_mainConsole;
  /**
   * Null selects pathfinder mode; the constructor, setupToolbar and the callbacks all branch on
   * it.
   */
  private IAgentInfo m_info;
  private JDesktopPane m_desktop;
  private JToolBar m_toolBar;
  /**
   * Console fields for the mode that was not chosen, or for views the agent kind does not allow,
   * stay null, and so do their getters.
   */
  private TransactionConsole m_transactionsConsole;
  private DBConsole m_dbConsole;
  private TicketConsole m_ticketConsole;
  private OperationsConsole m_operationsConsole;
  private SQLConsole m_sqlConsole;
  private OverviewConsole m_overviewConsole;
  private ScriptConsole m_scriptConsole;
  private CodeConsole m_codeConsole;
  private VSEConsole m_vseConsole;
  private ThreadsConsole m_threadsConsole;
  private ClassConsole m_classesConsole;
  private LoggingConsole m_loggingConsole;
  private FileManagerConsole m_fileManagerConsole;
  private TerminalConsole m_terminalConsole;
  /**
   * Identity-based, so two consoles are told apart by reference even when equals would call them
   * equal.
   */
  private final Set<CodeConsole> m_codeConsoles = new IdentityHashSet();

  /**
   * Create the console.
   */
  public ManagementConsole(AgentConsole mainConsole, IAgentInfo info) {
    m_mainConsole = mainConsole;
    m_info = info;

    setLayout(new BorderLayout());

    m_toolBar = new JToolBar();

    m_desktop = new JDesktopPane();
    // Not opaque. The fill colour comes from the Nimbus painter installed at the end of the
    // constructor.
    m_desktop.setOpaque(false);

    // Every console starts with the same shared size and position.
    Dimension consoleDimension = AbstractConsole.consoleDimension;
    Point consoleLocation = AbstractConsole.consoleLocation;

    // pathfinder
    if (info == null) {
      // In pathfinder mode the frames get no agent info. SQLConsole takes null for its two extra
      // arguments.
      m_transactionsConsole = new TransactionConsole(mainConsole, consoleDimension, consoleLocation, true);
      m_dbConsole = new DBConsole(mainConsole, consoleDimension, consoleLocation);
      m_ticketConsole = new TicketConsole(mainConsole, consoleDimension, consoleLocation);
      m_operationsConsole = new OperationsConsole(mainConsole, consoleDimension, consoleLocation);
      m_sqlConsole = new SQLConsole(mainConsole, null, null, consoleDimension, consoleLocation);

      m_desktop.add(m_transactionsConsole);
      m_desktop.add(m_dbConsole);
      m_desktop.add(m_ticketConsole);
      m_desktop.add(m_operationsConsole);
      m_desktop.add(m_sqlConsole);

      // add refresh hooks on console activate
      m_transactionsConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_transactionsConsole.setup();
        }
      });
      m_dbConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_dbConsole.setup();
        }
      });
      m_ticketConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_ticketConsole.setup();
        }
      });
      m_operationsConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_operationsConsole.setup();
        }
      });
      m_sqlConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_sqlConsole.setup();
        }
      });
    }
    else {
      // These six views exist for any agent info. The blocks below add more by agent kind, so a
      // pure broker gets the code view but not the class or VSE views.
      m_overviewConsole = new OverviewConsole(mainConsole, info, consoleDimension, consoleLocation);
      m_scriptConsole = new ScriptConsole(mainConsole, info, consoleDimension, consoleLocation);
      m_threadsConsole = new ThreadsConsole(mainConsole, info, consoleDimension, consoleLocation);
      m_loggingConsole = new LoggingConsole(mainConsole, info, consoleDimension, consoleLocation);
      m_fileManagerConsole = new FileManagerConsole(mainConsole, info, consoleDimension, consoleLocation);
      m_terminalConsole = new TerminalConsole(mainConsole, info, consoleDimension, consoleLocation);

      if (m_info.isAgent()) {
        m_classesConsole = new ClassConsole(mainConsole, info, consoleDimension, consoleLocation);
        m_vseConsole = new VSEConsole(mainConsole, info, consoleDimension, consoleLocation);
      }
      if (m_info.isAgent() || m_info.isBroker()) {
        m_codeConsole = new CodeConsole(mainConsole, info, consoleDimension, consoleLocation);
      }

      m_desktop.add(m_overviewConsole);
      m_desktop.add(m_scriptConsole);
      m_desktop.add(m_threadsConsole);
      m_desktop.add(m_loggingConsole);
      m_desktop.add(m_fileManagerConsole);
      m_desktop.add(m_terminalConsole);

      // The add calls repeat the creation guards exactly; without them a null console field would
      // be passed to the desktop.
      if (m_info.isAgent()) {
        m_desktop.add(m_classesConsole);
        m_desktop.add(m_vseConsole);
      }
      if (m_info.isAgent() || m_info.isBroker()) {
        m_desktop.add(m_codeConsole);
      }

      // add refresh hooks on console activate
      m_overviewConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_overviewConsole.setup();
        }
      });
      m_scriptConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_scriptConsole.setup();
        }
      });
      m_threadsConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_threadsConsole.setup();
        }
      });
      m_loggingConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_loggingConsole.setup();
        }
      });
      m_fileManagerConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_fileManagerConsole.setup();
        }
      });
      m_terminalConsole.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameActivated(InternalFrameEvent e) {
          m_terminalConsole.setup();
        }
      });

      // The listener blocks repeat the same guards for the same reason: the fields are null for
      // agent kinds that did not create them.
      if (m_info.isAgent()) {
        m_classesConsole.addInternalFrameListener(new InternalFrameAdapter() {
          public void internalFrameActivated(InternalFrameEvent e) {
            m_classesConsole.setup();
          }
        });
        m_vseConsole.addInternalFrameListener(new InternalFrameAdapter() {
          public void internalFrameActivated(InternalFrameEvent e) {
            m_vseConsole.setup();
          }
        });
      }
      if (m_info.isAgent() || m_info.isBroker()) {
        m_codeConsole.addInternalFrameListener(new InternalFrameAdapter() {
          public void internalFrameActivated(InternalFrameEvent e) {
            m_codeConsole.setup();
          }
        });
      }
    }

    // Must run after all consoles exist, because it reads each console's button.
    setupToolbar();

    add(m_toolBar, BorderLayout.NORTH);
    add(m_desktop, BorderLayout.CENTER);

    // Pathfinder mode takes the look-and-feel "desktop" colour; management mode uses a fixed
    // RGB(20,100,100).
    final Color desktopColor = info == null ?
      UIManager.getDefaults().getColor("desktop"):
      new Color(20, 100, 100);
    // Fills the whole component area with the chosen colour, replacing the default desktop
    // background.
    Painter<JComponent> painter = new Painter<JComponent>() {
      public void paint(Graphics2D g, JComponent c, int w, int h) {
        g.setColor(desktopColor);
        g.fillRect(0, 0, w, h);
      }
    };
    UIDefaults desktopDefaults = new UIDefaults();
    desktopDefaults.put("DesktopPane[Enabled].backgroundPainter", painter);
    // Per-component Nimbus overrides only take effect under the Nimbus look and feel.
    // InheritDefaults true keeps every other Nimbus key for this pane.
    m_desktop.putClientProperty("Nimbus.Overrides", desktopDefaults);
    m_desktop.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
  }

  /**
   * Fills the toolbar with the buttons owned by the consoles created in the constructor, then adds
   * a help button at the far end. Console buttons use the console font's name and style at 10
   * points; the pathfinder heading uses bold 12 points.
   */
  private void setupToolbar() {
    final Font f = m_mainConsole.getFont();
    final Font bf = new Font(f.getName(), f.getStyle(), 10);
    final Font hf = new Font(f.getName(), Font.BOLD, 12);

    m_toolBar.setFloatable(false);
    // As an applet, the toolbar gets an opaque white background so it does not inherit the
    // surrounding page look.
    if (AgentConsole.isApplet()) {
      // as an applet, use an opaque white toolbar
      m_toolBar.setOpaque(true);
      m_toolBar.setBackground(Color.white);
    }

    // Pathfinder order is transactions, DB, SQL, tickets. The operations console sits on the
    // desktop but gets no toolbar button here.
    if (m_info == null) {
      JLabel label = new JLabel("Pathfinder Views:");
      label.setOpaque(false);
      label.setFont(hf);
      label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(label);

      AbstractButton button = m_transactionsConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_dbConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_sqlConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_ticketConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);
    }

    // Management order is overview, classes, threads, VSE, script, terminal, file manager,
    // logging, code. Classes and VSE are included only for agents, and code for agents or brokers,
    // matching how those fields were created.
    if (m_info != null) {
      AbstractButton button = m_overviewConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      if (m_info.isAgent()) {
        button = m_classesConsole.getButton();
        button.setFont(bf);
        button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        m_toolBar.add(button);
      }

      button = m_threadsConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      if (m_info.isAgent()) {
        button = m_vseConsole.getButton();
        button.setFont(bf);
        button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        m_toolBar.add(button);
      }

      button = m_scriptConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_terminalConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_fileManagerConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      button = m_loggingConsole.getButton();
      button.setFont(bf);
      button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      m_toolBar.add(button);

      if (m_info.isAgent() || m_info.isBroker()) {
        button = m_codeConsole.getButton();
        button.setFont(bf);
        button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        m_toolBar.add(button);
      }
    }

    // The glue takes the spare width, pushing the help button to the right end of the toolbar.
    m_toolBar.add(Box.createHorizontalGlue());

    JButton help = new JButton(HELP_ICON);
    help.setToolTipText("About/Help");
    help.setText("Help");
    // Text is placed under the icon and centred on it.
    help.setVerticalTextPosition(SwingConstants.BOTTOM);
    help.setHorizontalTextPosition(SwingConstants.CENTER);
    help.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every click, so nothing from an earlier dialog is reused.
        HelpDialog dialog = new HelpDialog();
        dialog.setVisible(true);
      }
    });
    m_toolBar.add(help);
  }

  /**
   * Get the desktop
   */
  public JDesktopPane getDesktop() {
    return m_desktop;
  }

  /**
   * Get the transactions console.
   */
  public TransactionConsole getTransactionsConsole() {
    // Null unless the panel was built with null info; the same holds for the DB, tickets,
    // operations and SQL getters below.
    return m_transactionsConsole;
  }

  /**
   * Get the db console.
   */
  public DBConsole getDBConsole() {
    return m_dbConsole;
  }

  /**
   * Get the tickets console.
   */
  public TicketConsole getTicketsConsole() {
    return m_ticketConsole;
  }

  /**
   * Get the operations console.
   */
  public OperationsConsole getOperationsConsole() {
    return m_operationsConsole;
  }

  /**
   * Get the VSE console.
   */
  public VSEConsole getVSEConsole() {
    // Null in pathfinder mode and for non-agent info; getClassesConsole behaves the same.
    return m_vseConsole;
  }

  /**
   * Get the overview console.
   */
  public OverviewConsole getOverviewConsole() {
    // Null in pathfinder mode, as are the script, threads, logging, file manager and terminal
    // getters.
    return m_overviewConsole;
  }

  /**
   * Get the script manager console.
   */
  public ScriptConsole getScriptConsole() {
    return m_scriptConsole;
  }

  /**
   * Get the threads manager console.
   */
  public ThreadsConsole getThreadsConsole() {
    return m_threadsConsole;
  }

  /**
   * Get the classes console.
   */
  public ClassConsole getClassesConsole() {
    return m_classesConsole;
  }

  /**
   * Get the logging console.
   */
  public LoggingConsole getLoggingConsole() {
    return m_loggingConsole;
  }

  /**
   * Get the file manager console.
   */
  public FileManagerConsole getFileManagerConsole() {
    return m_fileManagerConsole;
  }

  /**
   * Get the terminal console.
   */
  public TerminalConsole getTerminalConsole() {
    return m_terminalConsole;
  }

  /**
   * Get the SQL console.
   */
  public SQLConsole getSqlConsole() {
    return m_sqlConsole;
  }

  /**
   * Get the set of open code consoles
   */
  public Set<CodeConsole> getCodeConsoles() {
    // Returns the live set itself, so changes made by callers are seen by every other user of this
    // panel.
    return m_codeConsoles;
  }

  /**
   * Intentionally empty: only status changes, stats and notifications are forwarded.
   */
  public void onAgentOnline(IAgentInfo info) {
  }

  public void onAgentOffline(IAgentInfo info) {
  }

  /**
   * Forwarded only to the overview and threads consoles. The null checks make this a no-op in
   * pathfinder mode, where neither exists.
   */
  public void onAgentStatusChanged(final IAgentInfo info, final long oldFlags, final long newFlags) {
    if (m_overviewConsole != null)
      m_overviewConsole.onAgentStatusChanged(info, oldFlags, newFlags);
    if (m_threadsConsole != null)
      m_threadsConsole.onAgentStatusChanged(info, oldFlags, newFlags);
  }

  /**
   * Both regular and internal stats frames go to the same overview handler.
   */
  public void onStatFrameReceived(final StatsFrame frame) {
    if (m_overviewConsole != null)
      m_overviewConsole.onStatsFrameReceived(frame);
  }

  public void onInternalStatFrameReceived(final InternalStatsFrame frame) {
    if (m_overviewConsole != null)
      m_overviewConsole.onStatsFrameReceived(frame);
  }

  /**
   * Ignored in pathfinder mode, where there is no overview console.
   */
  public void onNotificationReceived(final Notification notification) {
    if (m_overviewConsole != null)
      m_overviewConsole.onNotificationReceived(notification);
  }
}
