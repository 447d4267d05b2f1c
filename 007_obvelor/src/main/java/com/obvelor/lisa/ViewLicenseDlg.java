package com.obvelor.lisa;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.MemoryStatusPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * This dialog shows system properties, license info, and memory info.
 */
public class ViewLicenseDlg extends JDialog {

    /**
     * Create the dialog and show it to the user over the LisaFrame
     */
    public static void showLicenseDlg() {
        // The dialog and its parent both come from LisaFrame.getMe(); the false argument is passed
        // through to showDialogBox unchanged.
        ViewLicenseDlg dlg = new ViewLicenseDlg(LisaFrame.getMe());
        SwingMisc.showDialogBox(LisaFrame.getMe(), dlg, false);
    }

    /**
     * Holds whichever table panel was built last; setup builds the license tab before the
     * properties tab, so after setup it refers to the properties table.
     */
    private ParametersJTablePanel panel = null;

    public ViewLicenseDlg(Frame owner) {
        super(owner, ModuleLegacy.resources.get("gui.vlicdlg.title"));
        setup();
    }

    /**
     * setup all the gui
     */
    private void setup() {
        // BorderLayout
        JPanel p = new JPanel(new BorderLayout());

        // *** center *** tabbedPane 1) licensing info, properties, etc...
        JTabbedPane jt = new JTabbedPane();
        // Tab order follows the add order, so license info is the first tab and system properties
        // the second.
        jt.add(ModuleLegacy.resources.get("gui.vlicdlg.licinfo"), getLicInfoPanel());
        jt.add(ModuleLegacy.resources.get("gui.vlicdlg.sysprops"), getPropsPanel());
        p.add(jt, BorderLayout.CENTER);

        // *** south *** memory, and bottom buttons
        JPanel bottom = new JPanel(new BorderLayout(10, 10));
        // Only the left and right sides get 40 pixels of padding, which keeps the memory panel and
        // close button away from the edges.
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));
        // * NORTH/SOUTH * memory panel
        GridPanel gp = new GridPanel();
        gp.add(ModuleLegacy.resources.get("memorystatus.key.label"), MemoryStatusPanel.getInstance());
        bottom.add(gp.getPanel(), BorderLayout.NORTH);
        // * SOUTH/CENTER * close button
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton b = new JButton(ModuleLegacy.resources.get("gui.vlicdlg.closeB"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ViewLicenseDlg.this.dispose();
            }
        });
        buttons.add(b);
        bottom.add(buttons, BorderLayout.SOUTH);
        p.add(bottom, BorderLayout.SOUTH);

        // *** done ***
        setContentPane(p);
        // The same close button is registered for both ENTER and ESC, so either key disposes the
        // dialog.
        ITKODialog.assignEnterEscButtons(p, b, b); // make ESC and ENTER call
        // THE CLOSE BUTTON
        SwingMisc.repaintContainer(this);
    }
    // setup()

    /**
     * Set up the system properties tab pane
     */
    @SuppressWarnings("unchecked")
    private JPanel getPropsPanel() {
        // get a table of properties for this system and environment
        Properties props = System.getProperties();
        ParameterList pl = new ParameterList();
        Enumeration e = props.keys();
        Parameter pm = null;
        String k = null, v = null;
        while (e.hasMoreElements()) {
            // Only String keys are expected here; a non-String key put into the system properties
            // would make this cast throw and stop the dialog from being built.
            k = (String) e.nextElement();
            // getProperty returns null when the value is not a String, so such a key gets a null
            // value.
            v = props.getProperty(k);
            pm = new Parameter(k, v);
            pl.addParameter(pm);
        }
        // Sorting after loading gives a stable alphabetical order, because Properties enumerates
        // its keys in hash order.
        pl.sortOnKeys();

        // now populate good looking table
        panel = new ParametersJTablePanel(pl, false);
        panel.getTableModel().setEditable(false); // is not editable
        // Values are shown exactly as stored, without URL encoding or decoding, so paths and
        // separators look unchanged.
        panel.getTableModel().setUrlEncodeDecode(false);
        ArrayList cols = new ArrayList();
        // The column named by this resource key gets the non-HTML renderer, so a value that looks
        // like markup is shown as plain text.
        cols.add(ModuleCore.resources.get("autogen.util.license.License.str.30"));
        NonHTMLTableCellRenderer.installInTable(panel.getTable(), cols);
        StripedTableCellRenderer.installInTable(panel.getTable());

        // return a good looking table
        JPanel p = new JPanel(new BorderLayout());
        JScrollPane jsp = new JScrollPane(panel.getTable());
        p.add(jsp, BorderLayout.CENTER);
        return p;
    }
    // getPropsPanel()

    /**
     * Set up the license info tab pane
     */
    private JPanel getLicInfoPanel() {
        // get this licenses info
        ILicense l = Environment.getLicense();

        // make param list with license information
        ParameterList pl = new ParameterList();
        // Each license term is cast straight to Parameter, so the license must enumerate only
        // Parameter objects.
        for (Enumeration e = l.allLicenseTerms(); e.hasMoreElements();) {
            pl.addParameter((Parameter) e.nextElement());
        }
        pl.sortOnKeys();

        // build table for looking at license information
        panel = new ParametersJTablePanel(pl, false, true);
        panel.getTableModel().setEditable(false); // is not editable

        // return a good looking table
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Borders.createGroupBox(null));
        p.add(new JLabel(ModuleCore.resources.get("autogen.ViewLicenseDlg.str.0")), BorderLayout.NORTH);
        // The table goes straight into the panel without a scroll pane, unlike the properties
        // table.
        p.add(panel.getTable(), BorderLayout.CENTER);
        return p;
    }
    // getLicInfoPanel()

}
// ViewLicenseDlg
