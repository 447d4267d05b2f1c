/*
 * Builds one shared search-and-replace form, shows it in a dialog, and lets the caller read back
 * the user's choices once the dialog is hidden. getSearchAndReplacePanel must run first: it
 * creates the single instance that showDialog later places in a dialog built once and reused. Each
 * showDialog resets the outcome to cancelled, and actionPerformed then records which button was
 * pressed before hiding and disposing the dialog. The search and replace combo boxes are built
 * with their own preference keys and the session state given to the first call.
 */
package com.obvelor.util.text;

import com.obvelor.util.Dependencies;
import com.obvelor.util.ISessionState;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel used in the search and replace popup dialog
 */
public class SearchAndReplacePanel extends JPanel implements ActionListener {
    
    protected static Log cat = LogFactory.getLog("com.obvelor.util.text.SearchAndReplacePanel");
    
    /**
     * Static and set only by the constructor, so it always holds the session state from the first
     * getSearchAndReplacePanel call.
     */
    private static ISessionState prefs;
    private static SearchAndReplacePanel singleton = null;
    private static JDialog jd = null;
    /**
     * The outcome of the last dialog is held in static fields, so every caller of the shared panel
     * reads the same result.
     */
    private static boolean replace = false;
    private static boolean cancelAction = false;
    private static String SEARCHTXT_KEY = "sarp.searches";
    private static String REPLACEXT_KEY = "sarp.replaces";
    
    private PrefillCombo searchPC;
    private PrefillCombo replacePC;
    private JCheckBox useCase;
    private JCheckBox regEx;
    private JRadioButton selected;
    private JRadioButton global;
    private JButton replaceB;
    
    public static SearchAndReplacePanel getSearchAndReplacePanel(ISessionState p) {
        // The argument only matters on the first call; later calls return the existing panel and
        // ignore p, whether it is null or not.
        if (singleton == null) {
            if (p == null) {
                p = Dependencies.getSessionStateObj();
            }
            singleton = new SearchAndReplacePanel(p);
        }
        return singleton;
    }
    
    public void showDialog(Component parent) {
        // The dialog is created once and holds the static singleton, so a panel must already exist
        // through getSearchAndReplacePanel before this runs.
        if (jd == null) {
            jd = new JDialog();
            jd.setTitle("Search and Replace");
            jd.getContentPane().setLayout(new BorderLayout());
            jd.getContentPane().add(singleton, BorderLayout.CENTER);
        }
        // The flags are reset before showing, so closing the window without pressing a button
        // reads as cancelled instead of repeating the previous outcome.
        replace = false;
        cancelAction = true;
        SwingMisc.showDialogBox(parent, jd, true);
        searchPC.getComponent().requestFocus();
    }
    
    public String getSearchText() {
        return searchPC.getText();
    }
    
    public String getReplaceText() {
        return replacePC.getText();
    }
    
    public boolean isSearchForSelectedTextOnly() {
        return selected.isSelected();
    }
    
    public boolean isCaseSensitive() {
        return useCase.isSelected();
    }
    
    public boolean isRegEx() {
        return regEx.isSelected();
    }
    
    /**
     * Returns true only when the last dialog ended with the Replace button; Close and a window
     * closed by other means both give false.
     */
    public boolean isReplaceAction() {
        if (isCanceled()) {
            return false;
        }
        return replace;
    }
    
    public boolean isCanceled() {
        return cancelAction;
    }

    private SearchAndReplacePanel(ISessionState p) {
        prefs = p;
        setUp();
    }
    
    private void setUp() {
        setLayout(new BorderLayout());
        add(getTextPanel(), BorderLayout.NORTH);
        add(getOptionsPanel(), BorderLayout.EAST);
        add(getScopePanel(), BorderLayout.WEST);
        add(getButtons(), BorderLayout.SOUTH);
    }
    
    // fields for searching stuff
    private JPanel getTextPanel() {
        // pa holds the labels and pb the fields, each a two-row grid, so row one pairs "Search"
        // with its combo and row two pairs "Replace" with its combo.
        JPanel pa = new JPanel(new GridLayout(2, 1, 0, 5));
        JPanel pb = new JPanel(new GridLayout(2, 1, 0, 5));

        // pb is handed to each combo as well as receiving its component below.
        searchPC = new PrefillCombo(SEARCHTXT_KEY, System.getProperties(), prefs, true, pb);
        replacePC = new PrefillCombo(REPLACEXT_KEY, System.getProperties(), prefs, true, pb);
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Borders.createOuterBox());

        pa.add(new JLabel("Search: ", SwingConstants.LEFT));
        pb.add(searchPC.getComponent());
        pa.add(new JLabel("Replace: ", SwingConstants.LEFT));
        pb.add(replacePC.getComponent());
        
        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.WEST);
        hold.add(pb, BorderLayout.CENTER);
        p.add(hold, BorderLayout.NORTH);
        JPanel filler = new JPanel();
        p.add(filler, BorderLayout.CENTER);
        return p;
    }

    // options, case sensitive and reg ex
    private JPanel getOptionsPanel() {
        useCase = new JCheckBox(" Case Sensitive ");
        regEx = new JCheckBox(" Regular Expression ");
        JPanel pa = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Borders.createGroupBox("Options"));
        pa.add(useCase);
        pa.add(regEx);
        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.CENTER);
        p.add(hold, BorderLayout.NORTH);
        JPanel filler = new JPanel();
        p.add(filler, BorderLayout.CENTER);
        return p;
    }

    // scope, selected or global
    private JPanel getScopePanel() {
        selected = new JRadioButton(" Selected Text ");
        global = new JRadioButton(" Global ");
        ButtonGroup bg = new ButtonGroup();
        bg.add(selected);
        bg.add(global);
        JPanel pa = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Borders.createGroupBox("Scope"));
        pa.add(selected);
        pa.add(global);
        // Global is the starting scope; because the panel is built once, whatever the user picks
        // later carries over to the next dialog.
        global.setSelected(true);
        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.CENTER);
        p.add(hold, BorderLayout.NORTH);
        JPanel filler = new JPanel();
        p.add(filler, BorderLayout.CENTER);
        return p;
    }
    
    private JPanel getButtons() {
        JPanel holder = new JPanel(new BorderLayout(0, 0));
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton f = new JButton("Find");
        f.setActionCommand("search");
        f.addActionListener(this);
        ITKODialog.addEnterToButton(f);
        replaceB = new JButton("Replace");
        replaceB.setActionCommand("replace");
        replaceB.addActionListener(this);
        JButton c = new JButton("Close");
        c.setActionCommand("close");
        c.addActionListener(this);
        ITKODialog.addEnterToButton(c);
        p.add(f);
        p.add(replaceB);
        p.add(c);
        ITKODialog.assignEnterEscButtons(this, f, c);
        JLabel nextMsg = new JLabel("Use F3 key to \"find next\"", SwingConstants.CENTER);
        holder.add(p, BorderLayout.SOUTH);
        holder.add(nextMsg, BorderLayout.NORTH);
        return holder;
    }
    
    /**
     * Replace and Find both clear the cancel flag and differ only in the replace flag; any other
     * command, such as close, counts as cancel.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        cat.debug("search-replace dialog cmd = " + cmd);
        System.out.println("search-replace dialog cmd = " + cmd);
        if (cmd.equals("replace")) {
            replace = true;
            cancelAction = false;
        } else
        if (cmd.equals("search")) {
            replace = false;
            cancelAction = false;
        } else {
            replace = false;
            cancelAction = true;
        }
        // Every button ends the dialog here, so callers read the result through the getters after
        // showDialog returns.
        jd.setVisible(false);
        jd.dispose();
    }
    
    /**
     * Turning this off disables only the Replace button and the replace field, leaving Find and
     * Close usable for search-only callers.
     */
    public void setSearchAndReplaceEnabled(boolean b) {
        replaceB.setEnabled(b);
        replacePC.setEnabled(b);
    }
}
