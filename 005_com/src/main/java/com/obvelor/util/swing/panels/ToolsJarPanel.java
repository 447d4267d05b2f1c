/*
 * Lets the user pick a tools.jar file in a text field with a browse button. The field starts with
 * the location stored in session state under a preference key. Browsing opens a file chooser for
 * jar files, writes the chosen absolute path into the field, and stores that path back in session
 * state only if the file can be read. Any failure is shown as an error message titled with the
 * dialog's title. The enclosing dialog reads the field through getFilePath and fills it through
 * setFilePath after its own search.
 */
package com.obvelor.util.swing.panels;

import com.obvelor.util.Dependencies;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.UserMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Internal Panel handler for ToolsJar
 */
class ToolsJarPanel extends JPanel implements ActionListener {
    private JTextField toolsTF;
    private JButton toolsB;

    /**
     * This label is also the action command matched in actionPerformed, because a JButton's action
     * command defaults to its text.
     */
    private static String browseCmd = StrUtil.get("util.browsefs.b");
    /**
     * Session-state key for the remembered location: read once in setup and written after a
     * successful browse.
     */
    private static String prefName = "lisa.tools.jar.loc";

    public ToolsJarPanel() {
        try {
            setup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setup() {
        // pull preference
        String loc = (String) Dependencies.getSessionStateObj().getObjectFromState(prefName);

        setLayout(new BorderLayout(10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        GridBagLayout gridLayout = null;
        gbc.insets = new Insets(5, 10, 5, 10);
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.WEST;

        JPanel p = new JPanel(new GridBagLayout());
        gridLayout = (GridBagLayout) p.getLayout();

        // file label
        JLabel l = new JLabel(StrUtil.get("toolsjar.location.l") + " ");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gridLayout.setConstraints(l, gbc);
        p.add(l);

        // tools location
        toolsTF = new JTextField(25);
        // If nothing was stored, loc is null, and setText on a null value leaves the field empty.
        toolsTF.setText(loc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gridLayout.setConstraints(toolsTF, gbc);
        p.add(toolsTF);

        // find button
        toolsB = new JButton(browseCmd);
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        // REMAINDER ends the grid row with the button, so the label, field and button form one
        // row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(toolsB, gbc);
        p.add(toolsB);
        toolsB.addActionListener(this);

        add(p, BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent e) {
        // Only the browse button is registered with this listener, but the command is still
        // checked before the chooser opens.
        if (e.getActionCommand().equals(browseCmd)) {
            // find current dir
            String cur = (toolsTF != null) ? toolsTF.getText() : System.getProperty("java.home");

            // browse
            try {
                File shownFile = null;
                JFileChooser chooser = new JFileChooser(cur);
                chooser.addChoosableFileFilter(new SimpleFileFilter(new String[] { "jar" }, StrUtil.get("toolsjar.jarfilesdesc")));
                int option = chooser.showOpenDialog(this);

                if (option == JFileChooser.APPROVE_OPTION) {
                    shownFile = chooser.getSelectedFile();
                    String newFile = shownFile.getAbsolutePath();
                    // The field is updated before the readability check, so an unreadable choice
                    // stays visible but is never saved as the preference.
                    toolsTF.setText(newFile);

                    // can the file be read?
                    if (!checkFile(newFile)) {
                        // Throwing here routes the problem into the same error message the catch
                        // block shows for chooser failures.
                        throw new Exception(StrUtil.get("toolsjar.fileaccessprob.exmsg"));
                    }

                    // remember the chosen location
                    Dependencies.getSessionStateObj().putObjectInState(prefName, newFile);
                }
            } catch (Exception ex) {
                new UserMessage(this, UserMessage.ERROR_MSG, ToolsJarDialog.title, StrUtil.get("toolsjar.generalprob.errorex") + " " + ex.getMessage(), ex).show();
            }
        }
    }

    private boolean checkFile(String fn) {
        InputStream in = null;
        boolean b = false;
        try {
            in = StreamHelp.fileOpener(fn);
            // A file counts as readable only if it opens and reports available bytes, so an empty
            // file or any exception yields false.
            b = (in.available() > 0);
            in.close();
        } catch (Exception ex) {
            // fallthrough
        }

        return b;
    }

    /** Get file path set by user, doesnt check if it actually exists */
    public String getFilePath() {
        // This can return an empty string, which copyToolsJar rejects before it tries to copy
        // anything.
        return toolsTF.getText();
    }

    /** Set file path for browsing/default */
    public void setFilePath(String path) {
        toolsTF.setText(path);
    }
}
