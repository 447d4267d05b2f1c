/*
 * Builds a panel for writing SQL and showing its result as a table. The top half is a
 * syntax-highlighted editor with history arrows and an Evaluate button, and the bottom half is a
 * result table. Evaluate or F5 adds the editor text to a history list shared by every instance,
 * shows the enclosing frame's wait screen and sends the query from a worker thread. The query goes
 * to the broker when no agent info is given or the info is a broker; otherwise it goes to the
 * agent over the stored connection. The reply, whether a data set, an update count or an error
 * message, becomes a new table model, which is set on the Swing event thread before the wait
 * screen is hidden.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.Memory;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.WaitScreen;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SQLView extends JPanel {

    private static final Icon EVAL_ICON = AgentConsole.getIcon("run.png");
    private static final Icon LEFT_ICON = AgentConsole.getIcon("left.png");
    private static final Icon LEFT_HOVER_ICON = AgentConsole.getIcon("left_hover.png");
    private static final Icon RIGHT_ICON = AgentConsole.getIcon("right.png");
    private static final Icon RIGHT_HOVER_ICON = AgentConsole.getIcon("right_hover.png");

    private static Memory s_memory;

    // Scripts run so far, oldest first. Because this field is static, every SQL view in the JVM
    // shares one history and one cursor.
    private static List<String> s_historyInput;
    // Cursor into s_historyInput. After a run it equals the list size, one past the newest entry,
    // so the first Prev click shows the script just run.
    private static int s_historyIndex = 0;

    static {
        s_memory = Memory.getInstance(SQLConsole.class.getName());
        s_historyInput = new ArrayList<>();
    }

    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    // Connection that agent-side queries go through. When the target is an agent and this is null,
    // no query is sent and the result table comes out empty.
    private ConnectionInfo m_ci;

    private AgentClient m_client;
    private RSyntaxTextArea m_sqlInput;
    private JTable m_sqlOutput;

    private JButton m_prev;
    private JButton m_next;

    public SQLView(final AgentConsole mainConsole, IAgentInfo info, ConnectionInfo ci) {

        super();

        m_client = AgentClient.getInstance();
        m_sqlInput = new RSyntaxTextArea();
        m_sqlOutput = new JTable();

        m_prev = new JButton(LEFT_ICON);
        m_next = new JButton(RIGHT_ICON);

        m_mainConsole = mainConsole;
        m_info = info;
        m_ci = ci;

        m_sqlInput.setSyntaxEditingStyle("text/sql");
        m_sqlInput.setEditable(true);
        m_sqlInput.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F5) {
                    runSQLAsync();
                }
            }

        });

        JPanel sqlInputContainer = new JPanel(new BorderLayout());
        JScrollPane sqlInputPane = new JScrollPane(m_sqlInput);
        sqlInputPane.setBorder(null);

        JToolBar evBar = new JToolBar();
        evBar.setFloatable(false);
        evBar.setOpaque(false);

        m_prev.setToolTipText("Previous script in history");
        m_prev.setEnabled(false);

        m_next.setToolTipText("Next script in history");
        m_next.setEnabled(false);

        m_prev.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps back one entry. Example: with entries [a, b] and the cursor at 2 after
                // running b, Prev sets the cursor to 1 and shows b; Prev again sets it to 0, shows
                // a and disables itself.
                if (s_historyIndex > 0) {
                    s_historyIndex -= 1;
                    m_sqlInput.setText(s_historyInput.get(s_historyIndex));
                    m_prev.setEnabled(s_historyIndex > 0);
                    m_next.setEnabled(true);
                }
            }

        });

        m_prev.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                m_prev.setIcon(LEFT_HOVER_ICON);
            };

            public void mouseExited(MouseEvent e) {
                m_prev.setIcon(LEFT_ICON);
            };
        });

        m_next.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Next moves the cursor forward one and shows that entry, mirroring Prev. Example:
                // 3 entries, cursor 3, Prev twice shows entry 1 with cursor 1, then Next shows
                // entry 2 and sets the cursor to 2.
                if (s_historyIndex < (s_historyInput.size() - 1)) {
                    s_historyIndex += 1;
                    m_sqlInput.setText(s_historyInput.get(s_historyIndex));
                    m_prev.setEnabled(true);
                    // Checked after the increment: Next stays on only while a later entry exists
                    // after this one.
                    m_next.setEnabled(s_historyIndex < (s_historyInput.size() - 1));
                }
            }

        });

        m_next.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                m_next.setIcon(RIGHT_HOVER_ICON);
            };

            public void mouseExited(MouseEvent e) {
                m_next.setIcon(RIGHT_ICON);
            };
        });

        // A new view starts on the newest script run in any view, with Prev enabled. The cursor
        // stays one past the end, so the first Prev click shows that same script again.
        if (s_historyIndex > 0) {
            m_prev.setEnabled(true);
            m_sqlInput.setText(s_historyInput.get(s_historyIndex - 1));
        }

        JButton evaluate = new JButton("Evaluate", EVAL_ICON);
        evaluate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runSQLAsync();
            }
        });

        evBar.add(m_prev);
        evBar.add(m_next);
        evBar.add(Box.createHorizontalGlue());
        evBar.add(evaluate);

        sqlInputContainer.add(evBar, BorderLayout.PAGE_END);
        sqlInputContainer.add(sqlInputPane, BorderLayout.CENTER);

        m_sqlOutput.getTableHeader().setDefaultRenderer(new SQLOutputTableHeaderRenderer());
        JScrollPane sqlOutputPane = new JScrollPane(m_sqlOutput);
        sqlOutputPane.setBorder(null);

        sqlInputPane.getViewport().setBackground(Color.WHITE);
        sqlOutputPane.getViewport().setBackground(Color.WHITE);

        JSplitPane sqlSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sqlInputContainer, sqlOutputPane);
        sqlSplitter.setDividerLocation(getHeight() - 320);
        // A resize weight of 1.0 gives all extra height to the editor, so the result table keeps
        // its size when the frame grows.
        sqlSplitter.setResizeWeight(1.0);

        setLayout(new BorderLayout());
        setBorder(null);
        add(sqlSplitter);

        if (AgentConsole.isApplet()) {
            sqlSplitter.setBackground(Color.white);
            sqlSplitter.setUI(new CustomSplitPaneUI(Color.white));
            sqlInputContainer.setBackground(Color.white);
        }
    }

    public RSyntaxTextArea getInput() {
        return m_sqlInput;
    }

    public JTable getOutput() {
        return m_sqlOutput;
    }

    // Must be called on the Swing event thread, inside a JInternalFrame whose glass pane is a
    // WaitScreen, because the wait screen is fetched and started directly. The history entry is
    // added and the cursor reset before the query is sent, so a query that fails is still kept in
    // history.
    private void runSQLAsync() {

        s_historyInput.add(m_sqlInput.getText());
        s_historyIndex = s_historyInput.size();
        m_prev.setEnabled(true);

        getWaitScreen().start();

        new Thread() {

            public void run() {

                Vector<String> columns = new Vector<String>();
                Vector<Vector> rows = new Vector<Vector>();

                // drop blank lines and "--" comment lines before sending
                String query = m_sqlInput.getText();
                // Only whole lines are dropped, so SQL followed by a trailing "--" comment on the
                // same line is kept. Example: the lines "SELECT 1", "  -- note", "" and "FROM t"
                // become "SELECT 1" and "FROM t", each ended by CRLF.
                String[] lines = query.split("\r?\n");
                StringBuilder sb = new StringBuilder();
                for (String line : lines)
                    if (line.trim().length() > 0 && !line.trim().startsWith("--")) sb.append(line).append("\r\n");
                query = sb.toString();

                try {

                    // Stays null when the target is an agent without a connection, or is neither
                    // broker nor agent. A null reply, or one of any other type, matches no branch
                    // below and yields an empty table.
                    Serializable dso = null;

                    if (m_info == null || m_info.isBroker()) dso = m_client.getSqlClient().execSQL(query);
                    else if (m_info.isAgent()) {
                        if (m_ci != null) dso = m_client.getSqlClient().execSQL(m_info, m_ci, query);
                    }

                    if (dso instanceof DataSet) {

                        DataSet ds = (DataSet) dso;

                        for (ResultSetColumn rsc : ds.getColumns())
                            columns.add(rsc.getLabel());

                        // Each row arrives as an Object[] and is copied into a Vector, the row
                        // type DefaultTableModel takes.
                        for (Object rowArray : ds.getRows())
                            rows.add(new Vector(Arrays.asList((Object[]) rowArray)));

                    } else if (dso instanceof Integer) {
                        // An Integer reply is shown as a one-cell table. For example, 3 gives the
                        // single row "3" under this heading.
                        columns.add("Number of rows affected");
                        Vector<Object> row = new Vector<Object>();
                        row.add(String.valueOf(dso));
                        rows.add(row);
                    }

                } catch (JMSInvocationException e) {
                    // The failure is reported to the main console and also shown in the table,
                    // using the cause's message when the exception wraps one.
                    m_mainConsole.onConsoleException(e);
                    columns.add("Message");
                    Vector<Object> row = new Vector<Object>();
                    row.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    rows.add(row);
                }

                // The model swap and the wait screen stop are posted to the event thread because
                // Swing components are changed there. The worker does not touch the vectors after
                // this point.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_sqlOutput.setModel(new DefaultTableModel(rows, columns));
                        getWaitScreen().stop();
                    }
                });

            }

        }.start();

    }

    private WaitScreen getWaitScreen() {
        // Walks up the parent chain to the nearest JInternalFrame and uses its glass pane as the
        // wait screen. Returns null when the view is not inside such a frame.
        for (Component c = this; c != null; c = c.getParent())
            if (c instanceof JInternalFrame) return (WaitScreen) ((JInternalFrame) c).getGlassPane();
        return null;
    }

    private static class SQLOutputTableHeaderRenderer extends DefaultTableCellRenderer {

        /**
         * Built once per renderer from the console font's name at 10 points, so
         * AgentConsole.getInstance() must already return the console when a view is created.
         */
        private Font m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (AgentConsole.isApplet()) setFont(m_bold);
            return this;
        }

    }

}
