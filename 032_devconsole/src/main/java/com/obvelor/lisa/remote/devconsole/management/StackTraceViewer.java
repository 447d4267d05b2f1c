package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This view pane dumps stack traces in a stylized fashion.
 * Stack frames are presented as links to the corresponding source code
 * @see SourceViewer
 * 
 */
@SuppressWarnings("serial")
public class StackTraceViewer extends JPanel implements HyperlinkListener {

    private static final Icon SOURCE_ICON = AgentConsole.getIcon("source.png");

    /**
     * Captures the font name when the field is initialised, so later font changes do not affect
     * stack rendering.
     */
    private String m_stackFont = "<font size='4' face='" + getFont().getName() + "'>";
    
    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private JSplitPane m_splitSourcePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private JTextPane m_threadsPane = new JTextPane();
    private JButton m_source = new JButton(SOURCE_ICON);
    private SourceViewer m_sourceViewer;
    
    /**
     * Constructor.
     * We keep a horizontal split pane internally and present a button strip
     * on the side to expose source code.
     * @param mainConsole the parent console
     * @param info the agent info for which this stack pertains (could be null)
     */
    public StackTraceViewer(AgentConsole mainConsole, IAgentInfo info) {
        m_mainConsole = mainConsole;
        m_info = info;
        
        // the source button only applies to agents
        m_source.setVisible(info != null && info.isAgent());
        
        // layout the components
        m_sourceViewer = new SourceViewer(mainConsole);
        m_threadsPane.setEditorKit(new HTMLEditorKit());
        m_threadsPane.setEditable(false);
        m_threadsPane.addHyperlinkListener(this);
        JScrollPane stp = new JScrollPane(m_threadsPane);
        stp.setBorder(null);
        m_splitSourcePane.setLeftComponent(stp);
        m_splitSourcePane.setRightComponent(m_sourceViewer);
        // A location far past any normal width pushes the divider to the far right, which hides
        // the source pane.
        m_splitSourcePane.setDividerLocation(4096);
        m_splitSourcePane.setResizeWeight(.5);
        
        // draw the button strip
        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        toolBar.setOpaque(false);
        m_source.setVisible(info != null && info.isAgent());
        m_source.setToolTipText("Show Source Preview");
        m_source.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // either retract the divider to always hide source, or show it
                if (m_splitSourcePane.getDividerLocation() > (getWidth() - 100)) {
                    m_splitSourcePane.setDividerLocation(getWidth()/2);
                    m_source.setToolTipText("Hide Source Preview");
                } else {
                    m_splitSourcePane.setDividerLocation(4096);
                    m_source.setToolTipText("Show Source Preview");
                }
            }});
        toolBar.add(m_source);
        
        // final layout assembly
        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.WEST);
        add(m_splitSourcePane, BorderLayout.CENTER);
        
        // white background when running as an applet
        if (AgentConsole.isApplet()) {
            setBackground(Color.white);
            m_splitSourcePane.setBackground(Color.white);
            m_splitSourcePane.setUI(new CustomSplitPaneUI(Color.white));
        }
    }
    
    
    /**
     * Clears out the source and stack for reloading
     */
    public void clear() {
        m_threadsPane.setText("");
        m_sourceViewer.clear();
    }
    
    
    /**
     * Reloads the stacks from all threads on this (default) info object.
     * Executes a round-trip to the agent JVM.
     */
    public void reload() {
        // If the dump fails, the empty array still renders an empty table, which replaces the
        // previous contents.
        String[] stacks = new String[0];
        try {
            stacks = AgentClient.getInstance().getDiscoveryClient().dumpThreads(m_info);
        } catch (JMSInvocationException e1) {
            m_mainConsole.onConsoleException(e1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body><table border=0 width=100% cellpadding=5>");
        for (int i = 0; i < stacks.length; i++) {
            // Even rows are white and odd rows are tinted, the same two colours used by the
            // settings view.
            sb.append("<tr bgcolor=").append(i%2==0 ? "#ffffff" : "#eaedf3").append("><td>").append(m_stackFont);
            sb.append(getHTMLForStack(stacks[i]));
            sb.append("</font></td></tr>\r\n");
        }
        sb.append("</table></body></html>");
        m_threadsPane.setText(sb.toString());
        m_threadsPane.setCaretPosition(0);
        m_sourceViewer.clear();
    }
    
    
    /**
     * Reloads information for a specified thread info object
     * @param threadInfo the thread and exception info
     * @param creation true if display the creation stack
     */
    public void reload(ThreadInfo threadInfo, boolean creation) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>").append(m_stackFont);
        sb.append(getHTMLForStack(threadInfo.getName() + "\n" + (creation ? threadInfo.getCreationStack() : threadInfo.getStack())));
        sb.append("</font></body></html>");
        m_threadsPane.setText(sb.toString());
        m_threadsPane.setCaretPosition(0);
        m_sourceViewer.clear();
    }
    
    
    /**
     * Reloads a stack intended for a given agent info
     * @param info the agent the stack applies to
     * @param stack the captured stack
     */
    public void reload(IAgentInfo info, String stack) {
        m_info = info;
        m_source.setVisible(info.isAgent());
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>").append(m_stackFont);
        sb.append(getHTMLForStack(stack));
        sb.append("</font></body></html>");
        m_threadsPane.setText(sb.toString());
        m_threadsPane.setCaretPosition(0);
        m_sourceViewer.clear();
    }

    
    /**
     * Detects stack frames and links them appropriately if the last reported incoming
     * info corresponded to an agent. Non-agents get no hyperlinks to source code.
     * @param stack the passed in stack to process
     * @return a decorated HTML string.
     */
    private String getHTMLForStack(String stack) {
        StringBuilder sb = new StringBuilder();
        String[] lines = stack.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String text = escapeHTML(lines[i]);
            // The first line is treated as the thread or exception header; other lines without "("
            // are not frames, so neither gets a link.
            if (i == 0 || !lines[i].contains("(")) { // if the text doesn't have a frame, just print it out in strong HTML tags (bold)
                sb.append("<strong>").append(text).append("</strong>").append("\n<br/>");
            } else {
                if (m_info != null && m_info.isAgent()) {
                    // The escaped frame text is used as the href, so the hyperlink description
                    // holds the escaped line.
                    sb.append("<a href='").append(text).append("'>").append(text).append("</a>").append("\n<br/>");
                } else {
                    sb.append(text).append("\n<br/>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Escapes HTML markup characters so stack text (e.g. "&lt;init&gt;") is shown literally.
     */
    private static String escapeHTML(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
    
    
    
    /** 
     * Called from the Swing editor kit when a stack frame link is clicked.
     * The proper action is performed depending on the state of the source pane
     * @param e the hyperlink event
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Clicks on stale stacks are ignored when the target is gone or not running, because
            // source lookup needs the live agent.
            if (m_info == null || !m_info.isRunning()) {
                return;
            }
            // get the frame and decode the class, method, line #, and package
            String stackFrame = e.getDescription().trim();
            if (stackFrame.startsWith("at ")) {
                stackFrame = stackFrame.substring(3);
            }
            int parensIdx = stackFrame.indexOf("(");
            // The search starts at the parenthesis, so dots inside "(File.java:12)" are never
            // taken as the method separator.
            int lastDotIdx = stackFrame.lastIndexOf(".", parensIdx);
            int colonIdx = stackFrame.lastIndexOf(":");
            if (parensIdx != -1 && lastDotIdx != -1) {
                String clazz = stackFrame.substring(0, lastDotIdx);
                String method = stackFrame.substring(lastDotIdx+1, parensIdx);
                MethodInfo mi = new MethodInfo(clazz, method, "*"); // the sig is unknown so we wildcard it
                
                int line = -1;
                if (colonIdx != -1) { // if there's a colonIdx, parse the line number
                    try {
                        // For "a.B.m(B.java:42)" this parses the text between the colon and the
                        // closing parenthesis, which gives 42; a frame like "(Native Method)" has
                        // no colon and leaves -1.
                        line = Integer.parseInt(stackFrame.substring(colonIdx+1, stackFrame.length()-1).trim());
                    } catch (Exception ex) {} // leave the line unknown
                }
                // based on the size of the source pane, either redirect to the source viewer ready for edits
                // or transfer the user to the class browser by selecting the appropriate method and
                // going to edit mode if we have a line number
                if (m_splitSourcePane.getDividerLocation() < (getWidth() - 100)) {
                    m_sourceViewer.setInfo(m_info);
                    m_sourceViewer.reload(clazz, line);
                } else {
                    m_mainConsole.setSelectedAgent(m_info);
                    ClassConsole classConsole = m_mainConsole.getManagementConsole(m_info).getClassesConsole();
                    if (line == -1) {
                        classConsole.selectMethod(mi);
                    } else {
                        classConsole.selectSource(mi, line);
                    }
                    classConsole.display();
                }
            }
        }
    }
}
