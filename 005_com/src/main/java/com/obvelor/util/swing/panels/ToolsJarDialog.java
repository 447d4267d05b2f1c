package com.obvelor.util.swing.panels;

import com.obvelor.util.CompilerFE;
import com.obvelor.util.Dependencies;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.UserMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* This class displays a dialog if the JDK tools.jar file can't be found and it is needed.
* The chosen tools.jar is either put into the hot deploy path or copied to a given directory.
*/
public class ToolsJarDialog extends JDialog {
    // text
    final static String title = StrUtil.get("toolsjar.title");

    // content
    private ToolsJarPanel tjp = new ToolsJarPanel();

    // input data
    private String needMsg;
    private String copyToPath;
    private boolean enableIgnore;

    // transient data
    private boolean toolsJarFound;
    private transient File found;

    /**
     * The flag is kept only in session state, so it holds for the session and a missing entry
     * reads as false.
     */
    public static boolean isIgnoreToolsJarOn() {
        Boolean b = (Boolean)Dependencies.getSessionStateObj().getObjectFromState("com.obvelor.util.ignoretoolsjar");
        return (b != null && b.booleanValue());
    }
    
    public static void setIgnoreToolsJarOn() {
        Dependencies.getSessionStateObj().putObjectInState("com.obvelor.util.ignoretoolsjar", Boolean.TRUE);
    }
    /**
     * 
    * The constructor for the Dialog.
    * 
    * Fills out the text of the dialog with the given message and tells whether the check for
    * tools.jar worked and which options the user has.
    * 
    * @param  frame  The awt Frame that this Dialog is displayed upon
    * @param  needMsg  The message telling why tools.jar is needed
    * @param  copyToPath  The directory the chosen tools.jar is copied to when hot deploy is not used
    * @param  enableIgnore  Whether the 'ignore' button is shown
    */
    public ToolsJarDialog(Frame frame, String needMsg, String copyToPath, boolean enableIgnore) {
        // The dialog is modal, so doDialog does not return until done() disposes it.
        super(frame, title, true);
        this.needMsg = needMsg;
        this.copyToPath = copyToPath;
        this.enableIgnore = enableIgnore;

        // Checked once when the dialog is built; the header text reflects this result, not any
        // path picked later.
        toolsJarFound = CompilerFE.setup();

        try {
            JPanel p = new JPanel(new BorderLayout(10, 10));
            setContentPane(p);
            p.setBorder(Borders.createOuterBox());

            p.add(new JLabel(getFullMsg()), BorderLayout.NORTH);
            p.add(tjp, BorderLayout.CENTER);

            // south panel
            OkCancelPanel okc = new OkCancelPanel();
            // The dialog stays open when the copy fails, so the user can correct the path after
            // the error message.
            okc.getOk().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!copyToolsJar()) {
                        return;
                    }
                    done();
                }
            });

            // Cancel is relabelled as a skip and closes without copying anything.
            okc.getCancel().setText(StrUtil.get("toolsjar.skip.b"));
            okc.getCancel().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    done();
                }
            });

            // The search button is not offered on OS X.
            if (!Utilities.isOSX()) {
                JButton find = new JButton(StrUtil.get("toolsjar.find.b"));
                find.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                        	// The scan runs under a processing dialog; any failure from it is
                        	// swallowed and shows up only as found still being null.
                        	final ProcessingDialog pdlg = ProcessingDialog.makeProcessingDialog(tjp, title, StrUtil.get("toolsjar.find.looking"), true);
                            pdlg.doTask(new ProcessingCallback() {
                                public void doCallback(Object o) throws Throwable {
                                    findToolsJar();
                                }
                            }, null);
                        } catch (Throwable tw) {
                        }

                        // Read after doTask returns; this relies on doTask having finished
                        // findToolsJar by then, because found is set from that task.
                        if (found == null) {
                            new UserMessage(tjp, UserMessage.ERROR_MSG, title, StrUtil.get("toolsjar.notfound"), null).show();
                        } else {
                            tjp.setFilePath(found.getPath());
                        }
                    }
                });
                okc.add(find);
            }

            // The ignore choice is stored for the session, so check() will not show this dialog
            // again.
            if (enableIgnore) {
                JButton ignore = new JButton(StrUtil.get("toolsjar.ignore.b"));
                ignore.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setIgnoreToolsJarOn();
                        done();
                    }
                });
                okc.add(ignore);
            }

            p.add(okc, BorderLayout.SOUTH);
            // Enter triggers OK and Escape triggers the skip button.
            ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        } catch (Exception ex) {
            ex.printStackTrace(); // should never be exceptioned
        }
    }

    // builds the HTML text shown at the top of the dialog
    private String getFullMsg() {
        StringBuffer msg = new StringBuffer(100);
        msg.append("<HTML>");
        if (toolsJarFound) {
            msg.append("<P>").append(StrUtil.get("toolsjar.checkWorked")).append("</P>");
        } else {
            msg.append("<P>").append(StrUtil.get("toolsjar.checkFailed")).append("</P>");
        }
        msg.append("<P>").append(needMsg).append("</P>");
        // The skip hint appears only when the setup check failed.
        if (!toolsJarFound) {
            msg.append(StrUtil.get("toolsjar.needitmsg.skip")).append("<BR>");
        }
        if (enableIgnore) {
            msg.append(StrUtil.get("toolsjar.needitmsg.ignore")).append("<BR>");
        }
        msg.append(StrUtil.get("toolsjar.needitmsg.ok")).append("</HTML>");
        return msg.toString();
    }

    /**
	 * Searches the file system for the tools.jar file. This method finds the root of
	 * the file system holding java.home (/ or c: for example) and then does a recursive check
	 * from there. This is a somewhat slow operation. The results are left in the
	 * field found.
	 */
    private void findToolsJar() {
        String rev = Utilities.getJVMRevision();
        // The revision is cut to at most four characters; a revision "02_10" gives "02_1", so with
        // major 1 and minor 4 the directory prefix is "j2sdk1.4.02_1".
        rev = rev.substring(0, Math.min(rev.length(), 4));
        String pathPart = "j2sdk" + Utilities.getJVMMajorRelease() + "." + Utilities.getJVMMinorRelease() + "." + rev;

        // find the root of the file system
        String javaHome = System.getProperty("java.home");
        File root;
        // Walks up to the top ancestor of java.home, for example / or the drive root, and searches
        // the whole file system from there.
        for (root = new File(javaHome); root.getParentFile() != null; root = root.getParentFile()) {
            ;
        }

        // start the recursion
        found = findInPath(root, pathPart);
    }

    private final static String unames[] = { "boot", "dev", "etc", "lost+found", "mnt", "proc", "tmp" };
    private final static String wnames[] = { "WINNT", "Windows", "TEMP", "System", "System32" };

    /**
     * Depth-first search returning the first match; null when the directory cannot be listed or
     * nothing matches.
     */
    private File findInPath(File dir, String matchPath) {
        File dirs[] = dir.listFiles();
        if (dirs == null) {
            return null;
        }

        for (int i = 0; i < dirs.length; i++) {
            File sdir = dirs[i];

            // Hidden entries and the listed system folders are never descended into.
            if (sdir.isHidden()) {
                continue;
            }

            if (Utilities.isUnix() || Utilities.isOSX()) {
                // Unix names match case-sensitively, Windows names case-insensitively.
                if (StrUtil.isStringInStrings(sdir.getName(), unames, true)) {
                    continue;
                }
            }
            if (Utilities.isWindows()) {
                if (StrUtil.isStringInStrings(sdir.getName(), wnames, false)) {
                    continue;
                }
            }

            if (!sdir.isDirectory()) {
                continue;
            }

            // A directory whose name has the version prefix is checked directly, and if it lacks
            // lib/tools.jar the search still continues inside it.
            if (sdir.getName().startsWith(matchPath)) {
                File found = checkDirForToolsJar(sdir);
                if (found != null) {
                    return found;
                }
            }

            // recurse
            File found = findInPath(sdir, matchPath);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private File checkDirForToolsJar(File jdkHome) {
        // Resolved relative to jdkHome, giving jdkHome/lib/tools.jar.
        File f = new File(jdkHome, "/lib/tools.jar");
        if (f.exists()) {
            return f;
        }

        return null;
    }

    void done() {
        dispose();
    }

    /**
	 * Called when the OK button is pressed. Checks that a readable tools.jar file was given
	 * in the text field. If the hot deploy classloader is used, the file is put into the hot
	 * deploy path as 'toolsCopy.jar'; otherwise it is copied as 'toolsCopy.jar' into the
	 * copy-to directory.
	 *
	 * @return true if the file was handed over, false if the user was shown an error
	 */
    private boolean copyToolsJar() {
        try {
            // check for file
            if (StrUtil.isEmpty(tjp.getFilePath())) {
                new UserMessage(this, UserMessage.ERROR_MSG, StrUtil.get("toolsjar.title"), StrUtil.get("toolsjar.needtoolsjar"), null).show();
                return false;
            }

            // see if we can read it as a file
            File f = new File(tjp.getFilePath());
            // An unreadable file goes to the catch below, so it is reported the same way as a copy
            // failure.
            if (!f.canRead()) {
                throw new Exception(StrUtil.get("toolsjar.readfileprob.exmsg"));
            }

            // see if we're using the hot deploy classloader
            ClassLoader cl = Dependencies.getClassLoader();

            // hot deploy
            if (cl instanceof HotDeployClassLoader) {
                HotDeployClassLoader hd = (HotDeployClassLoader) cl;
                hd.putInHotDeployPath("toolsCopy.jar", StreamHelp.fileOpener(tjp.getFilePath()));
            }

            // not using hot deploy, copy to disk
            else {
                // copyToPath is joined as a directory, so it must name an existing directory.
                String out = copyToPath + File.separator + "toolsCopy.jar";
                StreamHelp.copy(tjp.getFilePath(), out);
            }

            return true;
        } catch (Exception ex) {
            new UserMessage(this, UserMessage.ERROR_MSG, title, StrUtil.get("toolsjar.generalprob.errorex") + " " + ex.getMessage(), ex).show();
            return false;
        }
    }

    /**
    * Creates a new ToolsJarDialog and shows it to the user.
    */
    public static void doDialog(Frame frame, String needMsg, String copyToPath, boolean allowIgnore) {
        ToolsJarDialog td = new ToolsJarDialog(frame, needMsg, copyToPath, allowIgnore);
        SwingMisc.showDialogBox(td, true);
    }

    /**
    * Checks to see if the tools.jar library needed for dynamic compiling (used by CompilerFE)
	* is available and if it is not, then it shows the dialog, but ONLY if the user didn't choose
	* the "Ignore" button before.
    */
    public static void check(Frame frame, String needMsg, String copyToPath) {
        // The stored ignore choice wins over the setup check.
        if (isIgnoreToolsJarOn()) {
            return;
        }
        if (!CompilerFE.setup()) {
            doDialog(frame, needMsg, copyToPath, true);
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: <pathToTools>");
            System.exit(1);
        }

        JFrame f = new JFrame();
        f.setSize(10, 10);
        SwingMisc.centerWindow(f);
        // Ignore is disabled here, so the ignore flag is not set from this entry point.
        doDialog(f, "Gotta have tools.jar!", args[0], false);
        System.exit(0);
    }
}
