/*
 * Provides a script console panel tied to one agent. The user types a script into a highlighted
 * editor and evaluates it with the Evaluate button or F5, and the result appears below either as
 * text or in an object graph viewer. Evaluation runs off the event thread, either against this
 * view's agent or, with CTRL held on the button, against a set of agents chosen in a dialog, each
 * on its own thread. Results and cursor changes go back to the Swing event thread through
 * invokeLater and run in the order they were queued. The script history, theme and auto-completion
 * are static and shared by every ScriptView, so Prev and Next walk through scripts evaluated in
 * any view.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.HeapWalker;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.Memory;
import com.obvelor.lisa.remote.devconsole.MultiAgentDialog;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSStub;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The layout is a vertical split: the editor sits on top with a toolbar of Prev, Next and
 * Evaluate, and a card panel of text or tree output sits below.
 */
public class ScriptView extends JPanel{

    private static final Icon EVAL_ICON = AgentConsole.getIcon("run.png");
    private static final Icon LEFT_ICON = AgentConsole.getIcon("left.png");
    private static final Icon LEFT_HOVER_ICON = AgentConsole.getIcon("left_hover.png");
    private static final Icon RIGHT_ICON = AgentConsole.getIcon("right.png");
    private static final Icon RIGHT_HOVER_ICON = AgentConsole.getIcon("right_hover.png");
    /**
     * Stays null when the theme resource fails to load, because the IOException is swallowed;
     * views then keep the default look.
     */
    private static Theme s_theme = null;
    /**
     * A single AutoCompletion with the sout and serr shorthands, installed on the input of each
     * view.
     */
    private static AutoCompletion s_autoCompletion;
    private static Memory s_memory = Memory.getInstance(ScriptConsole.class.getName());
    /**
     * History of evaluated scripts shared by all views; s_historyIndex ranges from 0 to the list
     * size, and the size means no history entry is being shown, as after an evaluation.
     */
    private static List<String> s_historyInput = new ArrayList<String>();
    private static int s_historyIndex = 0;

    /**
     * Agent used by the single-agent evaluation; the multi-agent path uses the agents picked in
     * the dialog instead.
     */
    private IAgentInfo m_info;

    private RSyntaxTextArea m_input = new RSyntaxTextArea();
    private RSyntaxTextArea m_output = new RSyntaxTextArea();
    private ObjectGraphViewer m_outputViewer = new ObjectGraphViewer();
    /**
     * CardLayout holder with two cards, xml for the text output and tree for the object graph
     * viewer, switched by setTreeMode.
     */
    private JPanel m_outputSwitcher = new JPanel(new CardLayout());
    
    private JButton m_prev = new JButton(LEFT_ICON);
    private JButton m_next = new JButton(RIGHT_ICON);
    
    static{
        try{
            s_theme = Theme.load(ScriptConsole.class.getResourceAsStream("/com/obvelor/lisa/remote/devconsole/resources/vs.xml"));
        } catch (IOException e) {
        }
        
        DefaultCompletionProvider provider = new DefaultCompletionProvider();
        provider.addCompletion(new ShorthandCompletion(provider, "sout", "System.out.println(", "System.out.println("));
        provider.addCompletion(new ShorthandCompletion(provider, "serr", "System.err.println(", "System.err.println("));
        s_autoCompletion = new AutoCompletion(provider);
        
        // The history becomes a fresh empty list that is also handed to s_memory under history, so
        // s_historyIndex starts at 0 when the class loads.
        s_memory.put("history", s_historyInput = new ArrayList<String>());
        s_historyIndex = s_historyInput.size();
        
    }
    
	/**
	 * Builds the whole panel at construction; info is only read later, when a single-agent
	 * evaluation runs.
	 */
	public ScriptView(IAgentInfo info){
		super();
		this.m_info = info;
		setLayout(new BorderLayout());
		setBorder(null);
		add(makeContentPane());
    }
    
    private JSplitPane makeContentPane(){
        m_input.setSyntaxEditingStyle("text/javascript");
        m_input.setCodeFoldingEnabled(true);
        m_input.setAntiAliasingEnabled(true);
        RTextScrollPane inputsp = new RTextScrollPane(m_input);
        inputsp.setFoldIndicatorEnabled(true);
        inputsp.setBorder(null);

        m_output.setSyntaxEditingStyle("text/java");
        m_output.setCodeFoldingEnabled(true);
        m_output.setAntiAliasingEnabled(true);
        m_output.setEditable(false);
        RTextScrollPane outputsp = new RTextScrollPane(m_output);
        outputsp.setFoldIndicatorEnabled(true);
        outputsp.setBorder(null);
        
        m_outputSwitcher.setBorder(null);
        // These card names must match the ones setTreeMode passes to CardLayout.show, which does
        // nothing for an unknown name.
        m_outputSwitcher.add(outputsp, "xml");
        m_outputSwitcher.add(m_outputViewer, "tree");
        
        Dialogs.installDialogs(m_output);

        // Skipped when the theme failed to load in the static block.
        if(s_theme != null){
            s_theme.apply(m_input);
            s_theme.apply(m_output);
        }
        s_autoCompletion.install(m_input);
        
        JPanel inputAndToolbarPane = new JPanel(new BorderLayout());
        inputAndToolbarPane.setBorder(null);        
        JToolBar etb = new JToolBar();
        etb.setFloatable(false);
        etb.setBorder(null);
        if(AgentConsole.isApplet()){
            inputAndToolbarPane.setBackground(Color.white);
            etb.setBackground(Color.white);
        }
        inputAndToolbarPane.add(inputsp, BorderLayout.CENTER);
        inputAndToolbarPane.add(etb, BorderLayout.PAGE_END);

        JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inputAndToolbarPane, m_outputSwitcher);
        // The input pane starts 200 pixels tall and the output gets the rest.
        contentPane.setDividerLocation(200);
        if(AgentConsole.isApplet()){
            contentPane.setUI(new CustomSplitPaneUI(Color.white));
        }

        m_prev.setToolTipText("Previous script in history");
        m_prev.setEnabled(false);
        m_next.setToolTipText("Next script in history");
        m_next.setEnabled(false);
        // Prev moves back one entry and clears both outputs so no old result sits beside the
        // recalled script; after three evaluations the index is 3, it becomes 2 and the last
        // script is shown, and Prev turns off once the index reaches 0.
        m_prev.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if(s_historyIndex > 0){
                    s_historyIndex--;
                    m_input.setText(s_historyInput.get(s_historyIndex));
                    m_output.setText("");
                    m_outputViewer.clear();
                    m_prev.setEnabled(s_historyIndex > 0);
                    m_next.setEnabled(true);
                }
            }
        });
        m_prev.addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent e){
                m_prev.setIcon(LEFT_HOVER_ICON);
            }
            public void mouseExited(MouseEvent e){
                m_prev.setIcon(LEFT_ICON);
            }
        });
        m_next.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // After Prev, s_historyIndex points at the entry being shown, so the index moves
                // forward before the next entry is shown.
                if(s_historyIndex < s_historyInput.size() - 1){
                    s_historyIndex++;
                    m_input.setText(s_historyInput.get(s_historyIndex));
                    m_output.setText("");
                    m_outputViewer.clear();
                    m_prev.setEnabled(true);
                    // Next stays enabled while at least one more entry is left after this one;
                    // with a list of size 3 and the index at 0, the index becomes 1, entry 1 is
                    // shown and Next stays on.
                    m_next.setEnabled(s_historyIndex < s_historyInput.size() - 1);
                }
            }
        });
        m_next.addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent e){
                m_next.setIcon(RIGHT_HOVER_ICON);
            }
            public void mouseExited(MouseEvent e){
                m_next.setIcon(RIGHT_ICON);
            }
        });
        
        // When earlier views already built up history, this view opens with the latest script and
        // Prev enabled; s_historyIndex stays at the size, so the first Prev recalls that same
        // latest entry.
        if(s_historyIndex > 0){
            m_prev.setEnabled(true);
            m_input.setText(s_historyInput.get(s_historyIndex - 1));
        }
        
        final JButton eval = new JButton("Evaluate ", EVAL_ICON);
        eval.setHorizontalTextPosition(SwingConstants.LEFT);
        eval.setToolTipText("Evaluate the script in the specified agent (F5) or agents (CTRL + F5)");
        eval.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // CTRL on the click sends the script to several agents, and an empty selection
                    // from the dialog cancels. The work runs on a new thread because multiEval
                    // blocks while joining the per-agent threads.
                    if((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK){
                        final Set<IAgentInfo> infos = MultiAgentDialog.display(eval);
                        if(infos.isEmpty()){
                            return;
                        }
                        new Thread(){
                            public void run(){
                                multiEval(infos);
                            }
                        }.start();
                    }else{
                        eval();
                    }
                }
            });
        // F5 evaluates; any other key rechecks the highlighting and uses SQL when the trimmed text
        // starts with select, ignoring case. keyPressed fires before the key's character reaches
        // the document, so the check sees the text as it was before this key.
        m_input.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e){
                if(e.getKeyCode() == KeyEvent.VK_F5){
                    eval();
                }else{
                    if(m_input.getText().toLowerCase().trim().startsWith("select")){
                        m_input.setSyntaxEditingStyle("text/sql");
                    }else{
                         m_input.setSyntaxEditingStyle("text/javascript");
                    }
                }
            }
        });
        
        etb.add(m_prev);
        etb.add(m_next);
        etb.add(Box.createGlue());
        etb.add(eval);
                
        return contentPane;
    }
    
    /**
     * Returns the live editor component, not a copy of its text.
     */
    public RSyntaxTextArea getInput(){
        return m_input;
    }
    
    /**
     * Records the script and moves the index past the end before evaluating, so Prev then recalls
     * this script first.
     */
    private void eval(){
        s_historyInput.add(m_input.getText());
        s_historyIndex = s_historyInput.size();
        m_prev.setEnabled(true);
        new Thread(){
            public void run(){
                setCursorWait(true);
                Object ret;
                try{
                    // Text that HeapWalker recognises as OQL goes to the live-instance query,
                    // which needs a heap-walkable agent; the exception thrown otherwise is caught
                    // below and shown as the output.
                    if(HeapWalker.isOQL(m_input.getText())){
                        if(!m_info.isHeapWalkable()){
                            throw new JMSInvocationException("OQL queries are only supported on native agents started with the heap=true switch");
                        }
                        ret = AgentClient.getInstance().getDebuggingClient().getLiveInstances(m_info, m_input.getText());
                    }else{
                        ret = AgentClient.getInstance().eval(m_info, m_input.getText(), true);
                    }
                }catch(JMSInvocationException e){
                    // Failures become the output text: the cause's toString when there is a cause,
                    // otherwise the exception's own.
                    ret = (e.getCause() != null ? e.getCause().toString() : e.toString());
                }finally{
                    // The finally queues the cursor reset, which also clears the output, ahead of
                    // the result runnable below; both run on the event thread in queue order, so
                    // the result text is not wiped.
                    setCursorWait(false);
                }
                // A JMSStub or List result is shown in the tree viewer; anything else, including
                // null rendered as "null", is shown as text.
                final JMSStub stub = (ret instanceof JMSStub ? (JMSStub)ret : null);
                final List<JMSStub> stubs = (ret instanceof List ? (List<JMSStub>)ret : null);
                final String fret = String.valueOf(ret);
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        setTreeMode(stub != null || stubs != null);
                        if(stub != null){
                            m_outputViewer.reload(stub);
                        }else if(stubs != null){
                            m_outputViewer.reload(stubs);
                        }else if(fret.startsWith("<")){
                            m_output.setSyntaxEditingStyle("text/xml");
                            m_output.setText(XMLUtils.prettify(fret));
                        }else{
                            m_output.setSyntaxEditingStyle("text/java");
                            m_output.setText(fret);
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Runs on a background thread and blocks until the agent threads have been joined, then shows
     * all results as one text block. Unlike eval, it does not add to history and always calls eval
     * on each agent, with no OQL routing and no tree output.
     */
    private void multiEval(final Set<IAgentInfo> infos){
        setCursorWait(true);
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                // Queued right after the wait cursor so the text card shows the Evaluating...
                // message.
                setTreeMode(false);
            }
        });
        Map<IAgentInfo, Thread> infoThreads = new HashMap<IAgentInfo, Thread>();
        // filled concurrently by the per-agent threads
        final Map<IAgentInfo, String> infoRets = Collections.synchronizedMap(new HashMap<IAgentInfo, String>());
        try{
            // All threads are created first and started only afterwards; each stores its result
            // string, or the error text, under its own agent.
            for(final IAgentInfo info : infos){
                Thread t = new Thread(){
                    public void run(){
                        Object ret;
                        try{
                            ret = AgentClient.getInstance().eval(info, m_input.getText(), true);
                        }catch(JMSInvocationException e){
                            ret = (e.getCause() != null ? e.getCause().toString() : e.toString());
                        }
                        String fret = String.valueOf(ret);
                        infoRets.put(info, fret);
                    }
                };
                infoThreads.put(info, t);
            }
            for(Thread t : infoThreads.values()){
                t.start();
            }
            // An interrupted join is ignored and the loop moves on, so that agent's result is
            // printed only if its thread finished before the map is read.
            for(Thread t : infoThreads.values()){
                try{
                    t.join();
                }catch(InterruptedException e){
                }
            }
        }finally{
            // Queued before the result runnable below, so its clearing of the text does not erase
            // the combined output.
            setCursorWait(false);
        }
        
        StringBuffer sb = new StringBuffer();
        // Entries come out in HashMap order, not the dialog's order; each block is a header such
        // as <<<<<<<<<<<< name (1234) >>>>>>>>>>>> holding the pid, then the result, each followed
        // by a blank line made of CRLF pairs.
        for(Object o : infoRets.entrySet()){
            Map.Entry e = (Map.Entry)o;
            IAgentInfo info = (IAgentInfo)e.getKey();
            String fret = (String)e.getValue();
            sb.append("<<<<<<<<<<<< ").append(info.getName()).append(" (").append(info.getPid()).append(")").append(" >>>>>>>>>>>>").append("\r\n\r\n");
            sb.append(fret).append("\r\n\r\n");
        }
        final StringBuffer fsb = sb;
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                m_output.setSyntaxEditingStyle("text/java");
                m_output.setText(fsb.toString());
            }
        });
    }
    
    /**
     * Chooses which output card is shown: "tree" holds the object graph viewer and "xml" holds the
     * read-only text area. It runs on the event thread.
     */
    private void setTreeMode(boolean treeMode){
        CardLayout cl = (CardLayout)m_outputSwitcher.getLayout();
        if(treeMode){
            cl.show(m_outputSwitcher, "tree");
        }else{
            cl.show(m_outputSwitcher,"xml");
        }
    }
    
    /**
     * Both states queue onto the event thread: true shows the wait cursor and Evaluating... in the
     * text output, and false restores the default cursor and empties it, so any result must be
     * queued after the false call.
     */
    private void setCursorWait(final boolean enable){
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                ScriptView.this.setCursor(enable ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
                m_output.setText(enable ? "Evaluating..." : "");
            }
        });
    }
    
}
