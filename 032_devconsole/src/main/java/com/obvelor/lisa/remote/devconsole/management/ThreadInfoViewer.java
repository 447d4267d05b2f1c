/*
 * Shows the details of one thread: a table of its attributes on top, with two tabs below for its
 * current stack trace and the stack where it was created. The ThreadsConsole passed in finds a
 * blocked thread's blocker and selects threads by name. reload fills every table row and both
 * stack viewers from a ThreadInfo, and clear empties all three.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.HyperTable;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ThreadInfoViewer extends JPanel {
    private ThreadsConsole m_threadsConsole;
    private HyperTable m_threadDetails;
    private StackTraceViewer m_threadStack;
    private StackTraceViewer m_threadCreationStack;

    /**
     * mainConsole and info only configure the two StackTraceViewers; threadsConsole is kept for
     * blocker lookups and selection.
     */
    public ThreadInfoViewer(AgentConsole mainConsole, IAgentInfo info, ThreadsConsole threadsConsole) {
        // Row keys used by reload must match these column names exactly.
        this.m_threadDetails = new HyperTable(new String[]{"Name", "Group", "Parent", "Priority", "Daemon", "State", "Elapsed", "Owned Monitors", "Contended Monitor", "Blocked", "Waited"});
        this.m_threadsConsole = threadsConsole;
        this.m_threadStack = new StackTraceViewer(mainConsole, info);
        this.m_threadCreationStack = new StackTraceViewer(mainConsole, info);
        this.setLayout(new BorderLayout());
        this.setBorder(null);
        this.setOpaque(false);
        JScrollPane sdp = new JScrollPane(this.m_threadDetails);
        sdp.setBorder(null);
        sdp.setOpaque(false);
        JScrollPane ssp = new JScrollPane(this.m_threadStack);
        ssp.setBorder(null);
        ssp.setOpaque(false);
        JScrollPane scp = new JScrollPane(this.m_threadCreationStack);
        scp.setBorder(null);
        scp.setOpaque(false);
        JTabbedPane tp = new JTabbedPane();
        tp.setBorder(null);
        tp.setOpaque(true);
        tp.addTab("Current Stack Trace", ssp);
        tp.addTab("Creation Stack Trace", scp);
        this.add(sdp, "North");
        this.add(tp, "Center");
        // In applet mode the panel and tabs are painted white, while the scroll panes stay
        // non-opaque.
        if (AgentConsole.isApplet()) {
            this.setBackground(Color.white);
            tp.setBackground(Color.white);
        }

    }

    /**
     * Empties the table and both stack viewers; a later reload fills them again.
     */
    public void clear() {
        this.m_threadDetails.clear();
        this.m_threadStack.clear();
        this.m_threadCreationStack.clear();
    }

    public void reload(ThreadInfo info) {
        // Each row is cleared before it is added to, so showing another thread replaces the old
        // values instead of appending to them.
        this.m_threadDetails.clear("Name");
        this.m_threadDetails.add("Name", info.getName());
        this.m_threadDetails.clear("Group");
        this.m_threadDetails.add("Group", info.getGroup());
        this.m_threadDetails.clear("Parent");
        this.m_threadDetails.add("Parent", info.getParentName());
        this.m_threadDetails.clear("Priority");
        this.m_threadDetails.add("Priority", String.valueOf(info.getPriority()));
        this.m_threadDetails.clear("Daemon");
        this.m_threadDetails.add("Daemon", String.valueOf(info.isDaemon()));
        this.m_threadDetails.clear("State");
        this.m_threadDetails.add("State", info.getStateString());
        ThreadInfo blocker;
        // For state code 3 the State row gets a "by" cell, then the blocker's name as a link, or
        // "?" when findBlocker returns null.
        if (info.getState() == 3) {
            blocker = this.m_threadsConsole.findBlocker(info);
            this.m_threadDetails.add("State", "by");
            if (blocker != null) {
                // Clicking the blocker's name selects that thread in the threads console by name.
                this.m_threadDetails.add("State", blocker.getName(), blocker.getName(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ThreadInfoViewer.this.m_threadsConsole.selectThread(blocker.getName());
                    }
                });
            } else {
                this.m_threadDetails.add("State", "?");
            }
        }

        this.m_threadDetails.clear("Elapsed");
        // Integer division by 1,000,000 gives whole milliseconds, so 2,500,000 shows as "2 ms".
        this.m_threadDetails.add("Elapsed", info.getElapsed() / 1000000L + " ms");
        this.m_threadDetails.clear("Owned Monitors");
        this.m_threadDetails.add("Owned Monitors", StringUtils.toString(info.getOwnedMonitors(), ", "));
        this.m_threadDetails.clear("Contended Monitor");
        this.m_threadDetails.add("Contended Monitor", info.getContendedMonitor());
        this.m_threadDetails.clear("Blocked");
        // Blocked and waited times are shown as given, without the conversion applied to Elapsed.
        this.m_threadDetails.add("Blocked", info.getBlockedCount() + " (" + info.getBlockedTime() + "ms)");
        this.m_threadDetails.clear("Waited");
        this.m_threadDetails.add("Waited", info.getWaitedCount() + " (" + info.getWaitedTime() + "ms)");
        // The boolean chooses the current stack (false) or the creation stack (true), matching the
        // tab order.
        this.m_threadStack.reload(info, false);
        this.m_threadCreationStack.reload(info, true);
    }
}
