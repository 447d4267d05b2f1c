package com.obvelor.lisa.stats.snmp;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibValueSymbol;

import org.apache.log4j.Category;

/**
 * Presents a panel for loading mibs and selecting an OID from them.
 */
public class MibParsePanel extends JPanel {

    /**
     * Log4j Category is the pre-Logger API; the name is given as a literal string, so renaming the
     * class won't rename its log category.
     */
    private static Category logger = Category.getInstance("com.obvelor.lisa.stats.snmp.MibParsePanel");
    
    private static final String title = "Mib Loader"; 
    /**
     * Cache shared by every panel in the JVM: a path picked a second time reuses the earlier Mib
     * without parsing it again.
     */
    private static String lastFile = "";
    /**
     * Set together with lastFile only after a successful load, so it stays null until the first
     * MIB has loaded.
     */
    private static Mib lastMib;

    private Mib mib;

    private static String LAST_PATH_KEY = "lisa.snmp.last.mib.dir";

    private MibTableModel mtm;
    private BrandedTable table;
    private JTextArea descText;

    /**
     * @return The latest saved mib path.
     */
    public static String getLastPath() {
        return (String)LisaPrefs.getPersistentPref(LAST_PATH_KEY);
    }

    /**
     * The latest saved mib path.  Will not do anything if an exception is thrown.
     * 
     * @param lastPath  The last path to be set.
     */
    public static void setLastPath(String lastPath) {
        // The catch covers a null lastPath as well as preference store failures; either way only
        // an info line is logged and nothing is saved.
        try {
            // Trims the file name so only the directory is kept, e.g. "/opt/mibs/a.mib" becomes
            // "/opt/mibs". A separator at index 0 or 1 (as in "/a.mib") is left as is, so the
            // stored value is the full path.
            if (lastPath.lastIndexOf(File.separatorChar) > 1) {
                lastPath = lastPath.substring(0, lastPath.lastIndexOf(File.separatorChar));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Setting lastPath: " + lastPath);
            }
            LisaPrefs.setPersistentPref(LAST_PATH_KEY, lastPath);
        } catch (Exception ex) {
            logger.info(Strings.get("gui.odd.savepathprob"), ex);
        }
    }

    /**
     * The latest saved mib path.  Will not do anything if an exception is thrown.
     * 
     * @param f  The file whose PATH shall be saved to be the next latest mib directory. 
     */
    public static void setLastPath(File f) {
        setLastPath(f.getPath());
    }

    /**
     * Load a mib, asking user for the file; the last loaded mib is reused if the same file is chosen
     * @param owner Component to block
     * @return the Mib, or null on cancel
     */
    public static Mib loadMib(Component owner) {
        SimpleFileFilter ff = new SimpleFileFilter(new String[] {".mib"}, "Snmp MIB Files");
        // Loops until the user cancels or a MIB loads; a load error shows a message and reopens
        // the file browser.
        while (true) {
            try {
                String f = BrowseForStreamButton.browseFilesystem(true, title, getLastPath(), ff, owner);
                // An empty or null choice means the user cancelled.
                if (StrUtil.isEmpty(f)) return null;
                // The comparison ignores case, so the same path typed in another case also hits
                // the cache.
                if (f.equalsIgnoreCase(lastFile) && lastMib != null) {
                    return lastMib;
                }
                Mib mib = loadMib(owner, f);
                lastFile = f;
                lastMib = mib;
                // The directory is remembered only after a successful load.
                setLastPath(f);              
                return mib;
            } catch (MibLoaderException e) {
                LisaGuiPanel.errorMsg(owner, title, "Error loading MIB: " + e.getMessage(), e);
            } catch (IOException e) {
                LisaGuiPanel.errorMsg(owner, title, "Error loading MIB: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Load a mib, given a path to the file
     * @param owner Component to block
     * @param fileLocation Full path of file
     * @return the loaded mib, or throws exception on error, null on cancel
     * @throws MibLoaderException
     * @throws IOException 
     */
    public static Mib loadMib(Component owner, String fileLocation) throws MibLoaderException, IOException {
        final File file = new File(fileLocation);
        final MibLoader loader = new MibLoader();
        // Adding the file's own directory lets the loader resolve imported MIBs that sit next to
        // it.
        loader.addDir(file.getParentFile());
        // The callback stores its result here instead of returning it or throwing; at most one
        // entry is expected, either a Mib or an exception.
        final LinkedList results = new LinkedList();
        ProcessingCallback cb = new ProcessingCallback() {
            public void doCallback(Object o) {
                try {
                    results.add(loader.load(file));
                } catch (FileNotFoundException e) {
                    results.add(e);
                } catch (IOException e) {
                    results.add(e);
                } catch (MibLoaderException e) {
                    results.add(e);
                }
            }
        };
        try {
            // Anything thrown by the dialog itself is swallowed; a load that never ran leaves
            // results empty, and the method then returns null.
            LisaGuiPanel.doProcessingDialog(title, owner, "Loading MIB...", cb);
        } catch (Throwable t) {
            // ignore exception
        }

        // An empty list is treated as a cancel.
        if (results.size() != 1) {
            return null;
        }
        Object obj = results.getFirst();
        // An IOException (including FileNotFoundException) or a MibLoaderException is rethrown.
        if (obj instanceof IOException) {
            throw (IOException)obj;
        }
        if (obj instanceof MibLoaderException) {
            throw (MibLoaderException)obj;
        }

        Mib mib = (Mib)obj;
        // Warnings and errors from a load that still succeeded go to the log, not to the user.
        dumpMibLog(mib.getLog());
        return mib;
    }

    /**
     * @param owner The component to block
     * @return The selected OID, or null if none
     */
    public static String doParseMibGetOIDDialog(Component owner) {
        // load the mib first, if ok then continue
        Mib mib = loadMib(owner);
        if (mib == null) return null;

        // setup components and stuff
        final MibParsePanel mpp = new MibParsePanel(mib);
        JPanel p = new JPanel(new BorderLayout());
        p.add(mpp, BorderLayout.CENTER);
        OkCancelPanel buttons = new OkCancelPanel();
        p.add(buttons, BorderLayout.SOUTH);
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setContentPane(p);

        // listeners to set the OID into the holder
        final StringBuffer oidHolder = new StringBuffer(31);
        buttons.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String oid = mpp.getSelectedOID();
                // OK does not close the dialog while no row is selected.
                if (StrUtil.isEmpty(oid)) {
                    LisaGuiPanel.infoMsg(dlg, title, "Please select a MIB entry.");
                } else {
                    oidHolder.append(oid);
                    dlg.dispose();
                }
            }
        });
        buttons.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });

        // launch
        SwingMisc.showDialogBox(dlg, true);
        String oid = oidHolder.toString();
        if (StrUtil.isEmpty(oid)) return null;
        return oid;
    }

    /**
     * Given a mib, create the panel to parse it and make an OID
     * @param mib The mib to read
     */
    public MibParsePanel(Mib mib) {
        this.mib = mib;
        setup();
    }

    public String getSelectedOID() {
        // Returns null when no row is selected. The selected row index is used directly as a model
        // index, so this relies on the table not being sorted or filtered.
        MibValueSymbol ms = mtm.getCurrentOf(table.getTable());
        if (ms == null) return null;
        return ms.getValue().toString();
    }

    private void setup() {
        setBorder(Borders.createGroupBox(null));
        setLayout(new BorderLayout());

        mtm = new MibTableModel(mib);
        // The model is read only and registers no listeners, so the rows are fixed once this table
        // is built.
        table = new BrandedTable(mtm, false, "Mib Parser", false);
        table.render(false);

        descText = new JTextArea();

        JScrollPane scrolledText = new JScrollPane(descText);
        table.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                MibValueSymbol ms = mtm.getCurrentOf(table.getTable());
                if (ms == null) {
                    descText.setText("");
                } else {
                    descText.setText(ms.toString());
                }
            }
        });
        final JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, table, scrolledText);
        // The divider ratio takes effect only once the split pane has a size, which is why it is
        // set on first showing.
        OnceShowingCallback.addOnceShowingCallback(jsp, new GenericEventSink.Listener(){
            public void eventReceipt(Object event) {
                jsp.setDividerLocation(0.66);
            }});
        add(jsp, BorderLayout.CENTER);
    }

    /**
     * Stays quiet for a clean load; any errors are logged at error level, warnings alone only at
     * debug level.
     */
    private static void dumpMibLog(MibLoaderLog log) {
        if (log.errorCount() == 0 && log.warningCount() == 0) return;        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        log.printTo(pw);
        pw.flush();
        if (log.errorCount() > 0) {
            logger.error(sw.toString());
        } else {
            logger.debug(sw.toString());
        }    
    }

    /**
     * Manual test harness. It always exits with status 1, even when an OID was chosen.
     */
    public final static void main(String[] args) {
        LisaFrame f = new LisaFrameSwing();
        f.show();

        String oid = doParseMibGetOIDDialog(f);
        if (StrUtil.isEmpty(oid)) {
            oid = "nope";
        }
        LisaGuiPanel.infoMsg(f, "Mib Loader", oid);

        System.exit(1);
    }

}
