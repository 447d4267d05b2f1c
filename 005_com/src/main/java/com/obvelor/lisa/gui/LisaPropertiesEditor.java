package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StreamHelp;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the local.properties of the installation; saving reloads the program's properties.
 */
public class LisaPropertiesEditor extends LisaGuiPanel {

    private static final long serialVersionUID = 1L;

    private static final String TITLE = ModuleLegacy.resources.get("gui.localproperties.title");

    private static LisaPropertiesEditor current;

    private final File file = new File(Environment.getLisaHomeFile("local.properties"));
    private final JTextArea text = new JTextArea(30, 80);
    private String saved = "";

    /** @return the open editor, or null */
    public static LisaPropertiesEditor getCurrentLisaPropertiesEditor() {
        return current;
    }

    public LisaPropertiesEditor() {
        setLayout(new BorderLayout());
        add(new JLabel(file.getPath()), BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
        if (file.isFile()) {
            try {
                saved = StreamHelp.readFileIntoString(file.getPath());
            } catch (IOException e) {
                cat.warn("Cannot read " + file, e);
            }
        }
        text.setText(saved);
        current = this;
    }

    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        save.setEnabled(true);
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        close.setEnabled(true);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closePanel(false);
            }
        });
    }

    private boolean save() {
        try {
            StreamHelp.writeFileOfString(file.getPath(), text.getText());
            saved = text.getText();
            Environment.refreshSystemProperties();
            return true;
        } catch (IOException e) {
            LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("gui.localproperties.save.error", file, e));
            return false;
        }
    }

    @Override
    public String getFileName() {
        return file.getPath();
    }

    @Override
    public String getAppName() {
        return TITLE;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }

    @Override
    protected boolean hasChanged() {
        return !text.getText().equals(saved);
    }

    @Override
    public boolean closePanel(boolean force) {
        if (!force && hasChanged()) {
            int todo = JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("gui.localproperties.savechanges", file.getName()), TITLE, JOptionPane.YES_NO_CANCEL_OPTION);
            if (todo == JOptionPane.CANCEL_OPTION || todo == JOptionPane.CLOSED_OPTION || (todo == JOptionPane.YES_OPTION && !save())) {
                return false;
            }
        }
        if (current == this) {
            current = null;
        }
        destroy();
        return true;
    }
}
