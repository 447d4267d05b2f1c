/*
 * Lets a user replay a recorded transaction frame against a chosen agent and compare the result
 * with the recorded response. The constructor builds a resolver from the original frame and
 * compacts the frame. It then shows the compacted frame in three tabs: editable state, editable
 * input, and read-only expected and actual output side by side. The invoke button switches to the
 * output tab and runs invoke. invoke writes the edited texts back into the frame and calls the
 * agent client on a worker thread, then on the Swing event thread shows the response and colours a
 * status label by a line-by-line comparison.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.resolvers.InvocationResolver;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class InvocationView extends JPanel {

  /**
   * The running icon replaces the normal one on the button while an invocation is in flight, and
   * the normal icon is restored when it finishes.
   */
  private static final Icon    INVOKE_ICON         = AgentConsole.getIcon("invoke.png");
  private static final Icon    INVOKE_RUNNING_ICON = AgentConsole.getIcon("invoke_running.gif");

  private AgentClient m_client = AgentClient.getInstance();

  private AgentConsole            m_mainConsole;
  private JButton                 m_invoke        = new JButton(INVOKE_ICON);
  private JComboBox<IAgentInfo>            m_agents        = new JComboBox<IAgentInfo>();
  /**
   * m_status1 stays green. m_status2 starts blue and turns green or red after each invocation,
   * with a tooltip counting the differing lines.
   */
  private JLabel                  m_status1       = new JLabel("     ");
  private JLabel                  m_status2       = new JLabel("     ");
  /**
   * Editors whose text is read at invoke time; state and input are editable, while the two
   * response editors are not.
   */
  private RSyntaxTextArea         m_stateResolver = new RSyntaxTextArea();
  private RSyntaxTextArea         m_requestResolver  = new RSyntaxTextArea();
  private RSyntaxTextArea         m_expectedResponse      = new RSyntaxTextArea();
  private RSyntaxTextArea         m_actualResponse      = new RSyntaxTextArea();

  public InvocationView(AgentConsole mainConsole, TransactionFrame oframe) {
    m_mainConsole = mainConsole;

    // The resolver is built from the original frame and reused for every invocation. The frame
    // returned by compact is the one the panes show and the one invoke writes into.
    final InvocationResolver resolver = InvocationResolver.newInstance(oframe);

    final TransactionFrame frame = resolver.compact(oframe);

    final JToolBar tb = new JToolBar();
    tb.setFloatable(false);
    tb.setBorder(null);
    tb.setOpaque(false);
    // The two leading spaces count toward the 128-character limit; longer titles are cut to 128
    // characters plus an ellipsis.
    String title = "  " + frame.getDisplay();
    if (title.length() > 128) {
      title = title.substring(0, 128) + "...";
    }
    JLabel lbl = new JLabel(title);
    lbl.setFont(new Font(getFont().getName(), Font.BOLD, 12));
    tb.add(lbl);
    tb.add(Box.createHorizontalGlue());
    // Combo items are agent infos, and the renderer shows each one as its name and pid. A null
    // value falls back to the default rendering.
    m_agents.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value == null) {
          return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        IAgentInfo info = (IAgentInfo) value;
        return super.getListCellRendererComponent(list, info.getName() + " (" + info.getPid() + ")", index, isSelected, cellHasFocus);
      }
    });
    // Only entries that report isAgent are offered as targets.
    for (IAgentInfo info : m_client.getRemoteAgentInfos(null)) {
      if (info.isAgent()) {
        m_agents.addItem(info);
      }
    }
    // The agent that recorded the original frame is preselected. When the client does not know
    // that agent, the first entry is used, and an empty list leaves nothing selected.
    IAgentInfo oinfo = m_client.getRemoteAgentInfo(oframe.getAgentGuid());
    if (oinfo != null) {
      m_agents.setSelectedItem(oinfo);
    } else {
      if (m_agents.getItemCount() > 0) {
        m_agents.setSelectedIndex(0);

      }
    }
    tb.add(m_agents);
    tb.add(m_invoke);

    m_status1.setOpaque(true);
    m_status1.setBackground(Color.GREEN);
    m_status2.setOpaque(true);
    m_status2.setBackground(Color.BLUE);

    final JTabbedPane tabs = new JTabbedPane();
    tabs.setBorder(null);
    tabs.add("State", buildStatePane(frame));
    tabs.add("Input", buildRequestPane(frame));
    tabs.add("Output", buildResponsesPane(frame));

    m_invoke.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Index 2 is the Output tab, the third one added above, so changing the tab order means
        // changing this index.
        tabs.setSelectedIndex(2);
        invoke(frame, resolver);
      }
    });

    setLayout(new BorderLayout());
    add(tb, BorderLayout.PAGE_START);
    add(tabs, BorderLayout.CENTER);

    if (AgentConsole.isApplet()) {
      setBackground(Color.white);
      tabs.setBackground(Color.white);
      tb.setBackground(Color.white);
    }
  }

  /**
   * Returns at once. Each click starts a new thread for the work, and restoring the button icon
   * signals that it has finished.
   */
  private void invoke(final TransactionFrame frame, final InvocationResolver resolver) {
    m_invoke.setIcon(INVOKE_RUNNING_ICON);

    m_actualResponse.setText("Running...");

    // A one-element array lets the worker thread hand its result to the event-thread runnable,
    // because captured locals must be final.
    final String retHolder[] = new String[1];
    Thread thread = new Thread() {
      @Override
      public void run() {
        IAgentInfo info = m_agents.getItemAt(m_agents.getSelectedIndex());

        try {

          // The editor text passes through XMLUtils.dirtify and is written into the frame before
          // the call, so the edits stay in the frame for later invocations.
          String stateXml = XMLUtils.dirtify(m_stateResolver.getText());
          frame.setState(stateXml);

          String requestXml = XMLUtils.dirtify(m_requestResolver.getText());
          frame.setRequest(requestXml);

          retHolder[0] = m_client.invoke(info, frame, resolver);
        } catch (JMSInvocationException e1) {
          m_mainConsole.onConsoleException(e1);
        }

        // Result handling is posted to the event thread after the call returns or fails.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            m_invoke.setIcon(INVOKE_ICON);
            if (retHolder[0] == null) {
              retHolder[0] = "";
            }

            // The response is formatted with the same makeXML call and flag as the expected text
            // in buildResponsesPane, so identical content compares as equal.
            String arsp = XMLUtils.makeXML(retHolder[0], true);

            m_actualResponse.setText(arsp);

            String ersp = m_expectedResponse.getText();

            if (arsp.equals(ersp)) {
              m_status2.setBackground(Color.GREEN);
              m_status2.setToolTipText("0 differences");
            } else {
              // Compares line by line up to the longer text. Lines present in only one text count
              // as differences.
              String[] elines = ersp.split("\r?\n");
              String[] alines = arsp.split("\r?\n");

              StringBuilder sb = new StringBuilder();
              int cnt = 0;
              for (int i = 0; i < elines.length || i < alines.length; i++) {
                if (i >= elines.length || i >= alines.length || !elines[i].equals(alines[i])) {
                  if (++cnt < 10) {
                    sb.append((i + 1)).append(", ");
                  } else if (cnt == 10) {
                    sb.append("...");
                  }
                }
              }

              // cnt is 0 when the texts differ only in line endings or trailing blank lines,
              // because the pattern accepts both endings and split drops trailing empty strings;
              // such pairs show as matching.
              if (cnt > 0) {
                m_status2.setBackground(Color.RED);
                m_status2.setToolTipText(cnt + " differences: lines " + sb.toString());
              } else {
                m_status2.setBackground(Color.GREEN);
                m_status2.setToolTipText("0 differences");
              }
            }
          }
        });
      }
    };

    thread.start();
  }

  /**
   * Returns the state editor inside a scroll pane; a null state is shown as empty text.
   */
  private JComponent buildStatePane(TransactionFrame frame) {
    JPanel leftPane = new JPanel();
    leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.Y_AXIS));
    leftPane.setBackground(Color.WHITE);
    leftPane.setBorder(null);

    String state = frame.getState();
    if (state == null) {
      state = "";
    }

    // Every & is written as &amp; before and after the two unescape passes, so prettify receives
    // escaped ampersands. The last replace turns them back into plain & for editing.
    state = state.trim().replaceAll("&", "&amp;");
    state = StringUtils.toUnescapedXMLString(state);
    state = StringUtils.toUnescapedXMLString(state);
    state = state.trim().replaceAll("&", "&amp;");
    
    state = XMLUtils.prettify(state);
    state = state.trim().replaceAll("&amp;", "&");

    m_stateResolver.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
    m_stateResolver.getFoldManager().setCodeFoldingEnabled(true);
    m_stateResolver.setEditable(true);
    m_stateResolver.setText(state);

    RTextScrollPane stateResolverSP = new RTextScrollPane(m_stateResolver);
    stateResolverSP.setAlignmentX(Component.LEFT_ALIGNMENT);

    leftPane.add(stateResolverSP);
    stateResolverSP.setBorder(null);

    JScrollPane ljsp = new JScrollPane(leftPane);
    ljsp.getViewport().setBackground(Color.WHITE);

    return ljsp;
  }

  private JComponent buildRequestPane(TransactionFrame frame) {
    JPanel leftPane = new JPanel();
    leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.Y_AXIS));
    leftPane.setBackground(Color.WHITE);
    leftPane.setBorder(null);

    m_requestResolver.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
    m_requestResolver.getFoldManager().setCodeFoldingEnabled(true);
    m_requestResolver.setEditable(true);
    // The input editor shows the request formatted by makeXML with the same flag used for both
    // responses.
    m_requestResolver.setText(XMLUtils.makeXML(frame.getRequest(), true));

    RTextScrollPane argResolverSP = new RTextScrollPane(m_requestResolver);
    argResolverSP.setAlignmentX(Component.LEFT_ALIGNMENT);
    argResolverSP.setBorder(null);

    leftPane.add(argResolverSP);

    JScrollPane ljsp = new JScrollPane(leftPane);
    ljsp.getViewport().setBackground(Color.WHITE);

    return ljsp;
  }

  private JComponent buildResponsesPane(TransactionFrame frame) {
    // The expected text set here is the baseline that invoke compares each actual response
    // against.
    String ersp = XMLUtils.makeXML(frame.getResponse(), true);

    m_expectedResponse.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
    m_expectedResponse.getFoldManager().setCodeFoldingEnabled(true);
    m_expectedResponse.setEditable(false);
    m_expectedResponse.setText(ersp);

    RTextScrollPane expectedResponseSP = new RTextScrollPane(m_expectedResponse);
    expectedResponseSP.setBorder(null);

    m_actualResponse.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
    m_actualResponse.getFoldManager().setCodeFoldingEnabled(true);
    m_actualResponse.setEditable(false);
    m_actualResponse.setText("");

    RTextScrollPane actualResponseSP = new RTextScrollPane(m_actualResponse);
    actualResponseSP.setBorder(null);

    JToolBar etb = new JToolBar();
    etb.setFloatable(false);
    etb.setBorder(null);
    etb.setOpaque(false);
    etb.add(m_status1);
    etb.add(new JLabel(" Expected Response "));

    JPanel expectedPaneContainer = new JPanel(new BorderLayout());
    expectedPaneContainer.setOpaque(false);
    expectedPaneContainer.setBorder(null);
    expectedPaneContainer.add(etb, BorderLayout.PAGE_START);
    expectedPaneContainer.add(expectedResponseSP, BorderLayout.CENTER);

    JToolBar atb = new JToolBar();
    atb.setFloatable(false);
    atb.setBorder(null);
    atb.setOpaque(false);
    atb.add(m_status2);
    atb.add(new JLabel(" Actual Response "));

    JPanel actualPaneContainer = new JPanel(new BorderLayout());
    actualPaneContainer.setOpaque(false);
    actualPaneContainer.setBorder(null);
    actualPaneContainer.add(atb, BorderLayout.PAGE_START);
    actualPaneContainer.add(actualResponseSP, BorderLayout.CENTER);

    JSplitPane rightPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, expectedPaneContainer, actualPaneContainer);
    rightPane.setBorder(null);
    // An equal resize weight shares any extra width evenly between the expected and actual panes.
    rightPane.setDividerLocation(0.5);
    rightPane.setResizeWeight(0.5);

    if (AgentConsole.isApplet()) {
      rightPane.setBackground(Color.white);
      rightPane.setUI(new CustomSplitPaneUI(Color.white));
    }

    return rightPane;
  }

}
