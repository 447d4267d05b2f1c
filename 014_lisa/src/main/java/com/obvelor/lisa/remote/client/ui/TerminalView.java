package com.obvelor.lisa.remote.client.ui;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A command line on the host of an agent: each line typed is run there as an OS command in the
 * current directory and its output is added below. "cd DIR" changes the current directory.
 */
public class TerminalView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Component m_owner;
    private final IAgentInfo m_info;
    private final JTextArea m_output = new JTextArea();
    private final JTextField m_input = new JTextField();
    private String m_dir;

    /**
     * @param owner the component that shows the wait cursor while a command runs
     */
    public TerminalView(Component owner, IAgentInfo info) {
        super(new BorderLayout());
        m_owner = owner;
        m_info = info;
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        m_output.setFont(font);
        m_output.setEditable(false);
        m_output.setBackground(Color.black);
        m_output.setForeground(Color.lightGray);
        m_input.setFont(font);
        add(new JScrollPane(m_output), BorderLayout.CENTER);
        add(m_input, BorderLayout.SOUTH);
        m_input.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = m_input.getText().trim();
                m_input.setText("");
                if (cmd.length() > 0) {
                    run(cmd);
                }
            }
        });
    }

    /**
     * The field the commands are typed in.
     */
    public JTextField getInput() {
        return m_input;
    }

    private void run(final String cmd) {
        append((m_dir != null ? m_dir : "") + "> " + cmd + "\n");
        if (cmd.equals("cd") || cmd.startsWith("cd ")) {
            String dir = cmd.substring(2).trim();
            if (dir.length() == 0) {
                m_dir = null;
            } else {
                File f = new File(dir);
                m_dir = (f.isAbsolute() || m_dir == null) ? dir : new File(m_dir, dir).getPath();
            }
            return;
        }
        final String dir = m_dir;
        m_input.setEnabled(false);
        m_owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread("Terminal " + m_info.getName()) {
            public void run() {
                String out;
                try {
                    out = AgentClient.getInstance().exec(m_info, cmd, dir);
                } catch (Exception e) {
                    out = e.getCause() != null ? e.getCause().toString() : e.toString();
                }
                final String text = out == null ? "" : out;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        append(text.endsWith("\n") || text.length() == 0 ? text : text + "\n");
                        m_owner.setCursor(Cursor.getDefaultCursor());
                        m_input.setEnabled(true);
                        m_input.requestFocusInWindow();
                    }
                });
            }
        }.start();
    }

    private void append(String text) {
        m_output.append(text);
        m_output.setCaretPosition(m_output.getDocument().getLength());
    }
}
