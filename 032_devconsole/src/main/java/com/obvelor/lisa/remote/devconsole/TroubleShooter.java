/*
 * Walks the user through console dialogs to narrow down which dispatcher or interceptor on a
 * connected agent is tied to a reported problem. start() first asks whether the problem occurs
 * with recording stopped, and then whether it occurs with every dispatcher disabled. Depending on
 * those answers, it passes one candidate list to the recursive search(). search() enables only a
 * shrinking index range of candidates, asks again after each change, and picks the next range from
 * the reply. Every change on the agent goes through disable(), which builds one script of
 * setDisabled calls and sends it with AgentClient.eval. The finally block in start() re-enables
 * all candidates and starts recording on every exit path, including early returns and exceptions.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.MQDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher;
import com.obvelor.lisa.remote.utils.Log;

import javax.swing.JOptionPane;

/**
 * A quick and dirty bare-minimum effort implementation of a serial / binary
 * search to find what components of Pathfinder might be causing a problem.
 * 
 */
public class TroubleShooter {
    
    /**
     * Dispatcher class names in a fixed order, where index i ties a name to entry i of a disables
     * array; each name also serves as the target of a static call in the remote script.
     */
    private static final String[] s_dispatchers = new String[] {
        ConnectionDispatcher.class.getName(),
        FileDispatcher.class.getName(),
        JMSDispatcher.class.getName(),
        JNDIDispatcher.class.getName(),
        MQDispatcher.class.getName(),
        SocketDispatcher.class.getName(),
        StreamInDispatcher.class.getName(),
        StreamOutDispatcher.class.getName(),
        URLDispatcher.class.getName(),
    };
    /**
     * Interceptor class names are read from the console's own TransactionDispatcher and are used
     * for logging and for the reported culprit, while disable() selects interceptors by index on
     * the agent, so a reported name matches only when both sides list interceptors in the same
     * order.
     */
    private static String[] s_interceptors = new String[TransactionDispatcher.getInterceptors().length];
    static {
        for (int i=0;i<s_interceptors.length;i++) {
            s_interceptors[i] = TransactionDispatcher.getInterceptors()[i].getClass().getName();
        }
    }
    
    /**
     * Parent for every dialog, and the receiver of any exception the session raises.
     */
    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    
    public TroubleShooter(AgentConsole mainConsole, IAgentInfo info) {
        m_mainConsole = mainConsole;
        m_info = info;
    }

    /**
     * Runs the whole session synchronously: each dialog blocks until answered, and closing one
     * ends the flow at that step.
     */
    public void start() {
        AgentClient ac = AgentClient.getInstance();
        TransactionsClient tc = ac.getTransactionClient();
        try {
            // Marks the start of the session in the agent's log by evaluating a script there; the
            // matching end message is sent from the finally block.
            ac.eval(m_info, "Log.getLogger().info(\"Starting troubleshooting session...\");");
            
            int iteration = 0;
            int ret = 0;
            
            // 1. Is TS occurring?
            tc.stopXRecording(m_info);
            // The title carries the iteration count, 0 here; it is rebuilt after the increment so
            // later dialogs show 1.
            String title = "Troubleshooting Pathfinder for " + m_info.getName() + ": Iteration "+iteration+")";
            String msg = "Please exercise the application, then indicate below if the problem is still occurring.";
            // showConfirmDialog yields YES_OPTION, NO_OPTION, or CLOSED_OPTION when the window is
            // closed without an answer.
            ret = JOptionPane.showConfirmDialog(m_mainConsole,
                    msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            iteration++;
            title = "Troubleshooting Pathfinder for " + m_info.getName() + ": Iteration "+iteration+")";
            
            // 2. If YES, general problem; abort
            if (ret == JOptionPane.YES_OPTION) {
                JOptionPane.showMessageDialog(m_mainConsole,
                        "General problem. Please contact support.", title,
                        JOptionPane.INFORMATION_MESSAGE);
                // Returning here still runs the finally block, which re-enables everything and
                // starts recording again.
                return;
            }
            // 3. If closed, abort
            else if (ret != JOptionPane.NO_OPTION) return;
            
            // 4. Is using only Java VSE?
            ret = JOptionPane.showConfirmDialog(m_mainConsole,
                    "Are you using only Java VSE (and not Pathfinder)?", title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            // 5. If YES, Pathfinder can be turned off
            if (ret == JOptionPane.YES_OPTION) {
                // Only informs the user; no agent setting changes on this path.
                JOptionPane.showMessageDialog(m_mainConsole,
                        "You may proceed by turning off PF permanently in rules.properties.", title,
                        JOptionPane.INFORMATION_MESSAGE);
            }
            // 6. If NO, disable all dispatchers
            else if (ret == JOptionPane.NO_OPTION) {
                // 7. Enable XRecording
                tc.startXRecording(m_info);
                
                // An all-true array turns off every dispatcher, so the next answer tells whether
                // dispatchers are involved at all.
                boolean[] disables = new boolean[s_dispatchers.length];
                for (int i=0;i<disables.length;i++) disables[i] = true;
                disable(disables, true);
                // 8. Is TS occurring?
                title = "Troubleshooting Pathfinder for " + m_info.getName() + ": Iteration "+iteration+")";
                ret = JOptionPane.showConfirmDialog(m_mainConsole,
                        msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Stays null when the dialog above is closed, because neither search branch below
                // runs.
                String culprit = null;
                // A one-element array acting as a mutable cancel flag that every recursive
                // search() call reads and any of them can set.
                boolean[] cancel = new boolean[1];
                // 9. If NO, focus on dispatchers
                if (ret == JOptionPane.NO_OPTION) {
                    Log.getLogger().info("Looking for culprit in dispatchers...");
                    // Starts with every dispatcher in range, at iteration 1.
                    culprit = search(s_dispatchers, 0, s_dispatchers.length, iteration, cancel, true);
                }
                // 10. If YES, focus on interceptors
                if (ret == JOptionPane.YES_OPTION) {
                    Log.getLogger().info("Looking for culprit in interceptors...");
                    // Dispatchers stay disabled during this search, since disable(..., false) only
                    // rewrites interceptor flags.
                    culprit = search(s_interceptors, 0, s_interceptors.length, iteration, cancel, false);
                }
                // 11. Done!
                msg = culprit != null ? ("Culprit is " + culprit + ". Please contact support.") :
                    "Culprit could not be identified. Please contact support.";
                JOptionPane.showMessageDialog(m_mainConsole,
                        msg, title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (Exception e) {
            // Any failure, including a JMSInvocationException from eval, is handed to the console,
            // and the finally block still runs afterwards.
            m_mainConsole.onConsoleException(e);
        }
        finally {
            // re-enable everything and restore recording
            try {
                // New boolean arrays default to all false, so these two calls enable every
                // dispatcher and every interceptor.
                boolean[] disables = new boolean[s_dispatchers.length];
                disable(disables, true);
                disables = new boolean[s_interceptors.length];
                disable(disables, false);
                // Recording is started here on every exit path, even when the session ended right
                // after stopping it.
                tc.startXRecording(m_info);
                ac.eval(m_info, "Log.getLogger().info(\"Ending troubleshooting session...\");");
            } catch (JMSInvocationException e) {
                m_mainConsole.onConsoleException(e);
            }
        }
    }

    /**
     * Halving search over the half-open range [lower, upper): only candidates inside it stay
     * enabled. "Yes" keeps the lower half, "no" moves on to the untested candidates from upper to
     * the end. For example, with 9 dispatchers,
     * [0,9) with "yes" becomes [0,4). The search stops once the range is empty (upper == lower)
     * and returns candidates[lower].
     */
    private String search(String[] candidates, int lower, int upper, int iteration, boolean[] cancel, boolean dispatchers) throws JMSInvocationException {
        Log.getLogger().info("Troubleshooting iteration " + iteration);
        // Once the cancel flag is set, returns null without changing anything on the agent.
        if (cancel[0]) return null;
        // For example, [0,1) answered "yes" has midpoint 0 and becomes [0,0), so candidates[0] is
        // returned.
        if (upper == lower) return candidates[lower];
        boolean[] disables = new boolean[candidates.length];
        for (int i=0;i<disables.length;i++) {
            // Candidates outside [lower, upper) are disabled; with [4,9) over nine dispatchers,
            // indexes 0 to 3 are disabled and 4 to 8 are enabled.
            disables[i] = i < lower || i >= upper;
            Log.getLogger().info(candidates[i] + ": " + (disables[i] ? "disabled" : "enabled"));
        }
        // The whole list is rewritten each round, so candidates disabled earlier come back when
        // the range moves.
        disable(disables, dispatchers);
        String title = "Troubleshooting Pathfinder for " + m_info.getName() + ": Iteration "+iteration+")";
        String msg = "Please exercise the application, then indicate below if the problem is still occurring";
        int ret = JOptionPane.showConfirmDialog(m_mainConsole,
                msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Closing the dialog sets the shared flag and abandons the search.
        if (ret == JOptionPane.CLOSED_OPTION) {
            cancel[0] = true;
            return null;
        }
        
        // The old upper bound is kept because the "no" branch starts the next range from it.
        int tmpUpper = upper;
        
        // The midpoint rounds down: [0,9) gives 4 and [4,9) gives 6.
        int next = (lower+upper) / 2;
        // lower half
        if (ret == JOptionPane.YES_OPTION) {
            upper = next;
            if (upper == tmpUpper) {
                if (--upper == 0) return null;
            }
        }
        // upper half
        if (ret == JOptionPane.NO_OPTION) {
            // With nine candidates, [0,4) becomes [4,9); if the old range already reached the end,
            // nothing is left and null is returned.
            lower = tmpUpper;
            upper = candidates.length;
            if (lower == upper) return null;
        }
        
        // Each round recurses once, raising the iteration count shown in the log and the dialog
        // title.
        return search(candidates, lower, upper, iteration+1, cancel, dispatchers);
    }
    
    /**
     * disables must be at least as long as the chosen list, and its entry i applies to the i-th
     * dispatcher or interceptor.
     */
    private void disable(boolean[] disables, boolean dispatchers) throws JMSInvocationException {
        AgentClient ac = AgentClient.getInstance();
        StringBuilder script = new StringBuilder();
        if (dispatchers) {
            for (int i=0;i<s_dispatchers.length;i++) {
                // Each dispatcher becomes a static call on its fully qualified class name, such as
                // "com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher.setDisabled(true);".
                script.append(s_dispatchers[i]).append(".setDisabled(").append(disables[i]).append(");");
            }
        }
        else {
            for (int i=0;i<s_interceptors.length;i++) {
                // Interceptors are addressed by their position in the agent's own interceptor
                // array, not by name.
                script.append("TransactionDispatcher.getInterceptors()[").append(i).append("].setDisabled(").append(disables[i]).append(");");
            }
        }
        // A single eval call applies all flags of one kind together.
        ac.eval(m_info, script.toString());
    }
    
}
