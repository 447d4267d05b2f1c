/*
 * Builds the contents of an internal frame that shows one recorded VSE call: the class and method
 * in a top bar, the argument XML read-only in the upper pane, and the result XML editable in the
 * lower pane. The Save button copies the edited result back into the VSEFrame and disposes the
 * containing frame, so edits reach the frame only through that button.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class VSEQueryDialog extends JComponent {
    
    private static final Icon VSE_ICON = AgentConsole.getIcon("vse.png");
    private static final Icon VSE_RECORD_ICON = AgentConsole.getIcon("VSErec_24.png");
    
    /**
     * container is the frame that Save disposes, and frame is both the source of the displayed XML
     * and the target of the saved result.
     */
    public VSEQueryDialog(final JInternalFrame container, final VSEFrame frame) {
        // Declared final so the Save listener can read its text at click time.
        final RSyntaxTextArea output = new RSyntaxTextArea();
        output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        output.setEditable(true);
        output.setText(frame.getResultXML());
        RSyntaxTextArea input = new RSyntaxTextArea();
        input.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        input.setEditable(false);
        // The argument XML is combined through StringUtils.concat with CRLF, and this pane is
        // read-only.
        input.setText(StringUtils.concat(frame.getArgumentsXML(), "\r\n"));
        
        setLayout(new BorderLayout());
        JToolBar info = new JToolBar();
        info.setFloatable(false);
        info.add(new JLabel(frame.getClassName() + "." + frame.getMethod() + "(...)", VSE_ICON, SwingConstants.LEFT));
        
        JButton ok = new JButton("Save", VSE_RECORD_ICON);
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frame.setResultXML(output.getText());
                container.dispose();
            }
        });
        JToolBar ctrl = new JToolBar();
        ctrl.setFloatable(false);
        ctrl.add(Box.createHorizontalGlue());
        ctrl.add(ok);
        
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new RTextScrollPane(input), new RTextScrollPane(output));
        // The divider starts 200 pixels from the top, giving the argument pane that height at
        // first.
        sp.setDividerLocation(200);
        add(info, BorderLayout.PAGE_START);
        add(sp, BorderLayout.CENTER);
        add(ctrl, BorderLayout.PAGE_END);
    }

}
