/*
 * Shows a file chooser that starts a selected executable or runnable jar with the agent attached,
 * and can then open a console. Form fields set the agent name, broker URL and feature flags.
 * valid() gates both the Launch button and the file filter, which hides every file until the name
 * and URL are acceptable. After approval, the agent file is checked, the agent option string is
 * built, and the process is started with it in JAVA_TOOL_OPTIONS. Every outcome either hides the
 * chooser when it runs inside a console or exits the JVM, except when a console frame is opened.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.Bootstrap;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * A JFileChooser subclass that enables simple configuration of the
 * process to be launched with the agent.  Supports launching both
 * jvms and .NET processes.
 */
public class Launcher extends JFileChooser {
    private static final String LAUNCH = "Launch";
    private static final String RESURI = "/com/obvelor/lisa/remote/devconsole/resources/";
    private static final Pattern s_brokerUrl = Pattern.compile("\\w+://.*:\\d+.*");
    private static final Image s_bg = new ImageIcon(Launcher.class.getResource(RESURI+"path3.jpg")).getImage();
    /**
     * The system file view is used by getIcon to show native icons on Windows.
     */
    private static final FileSystemView s_fsv = new JFileChooser().getFileSystemView();
    
    private JTextField m_name = new JTextField();
    private JTextField m_url = new JTextField();
    private JTextField m_password = new JTextField();
    private JCheckBox m_superstacks = new JCheckBox();
    private JCheckBox m_heap = new JCheckBox();
    private JCheckBox m_java = new JCheckBox();
    private JCheckBox m_console = new JCheckBox();
    private AbstractButton m_launchButton;
    /**
     * Initialised after m_name and m_url, whose text is empty. So valid() returns false and, since
     * m_valid is still false, does not rescan.
     */
    private boolean m_valid = valid();
    /**
     * True when shown from an existing console. It then hides itself instead of exiting the JVM,
     * and the console checkbox is not offered.
     */
    private boolean m_inConsole = false;

    public Launcher() {
        this(false);
    }

    public Launcher(boolean inConsole) {
        m_inConsole = inConsole;
        String con = JMSConnectionConstants.getBrokerConnection();
        // An in-process broker URL is not usable by a separate process, so a TCP default is shown
        // instead.
        if ("vm://localhost".equals(con))
            con = "tcp://localhost:2009?daemon=true";
        if (con.indexOf('?')!=-1) con = con.substring(0, con.indexOf('?'));
        m_url.setText(con);
        setDialogType(OPEN_DIALOG);
        setDialogTitle("Launch Application with LISA enabled");
        setApproveButtonText(LAUNCH);
        setCurrentDirectory(File.listRoots()[0]);
        
        // attach listeners to enable/disable the launcher when form changes
        m_launchButton = findLauncher(this);
        if (m_launchButton != null) {
            m_launchButton.setEnabled(valid());
            // Only the name and URL fields affect validity, so only they re-check it on each key
            // release.
            m_name.addKeyListener(new KeyAdapter() { public void keyReleased(KeyEvent e){m_launchButton.setEnabled(valid());}});
            m_url.addKeyListener(new KeyAdapter() { public void keyReleased(KeyEvent e){m_launchButton.setEnabled(valid());}});
        }
        
        // enable superstacks and heap walking by default
        m_superstacks.setSelected(true);
        m_heap.setSelected(true);

        // Pure-Java mode clears and disables superstacks and heap walking. Unchecking it
        // re-enables them but does not re-select them.
        m_java.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { 
            if (m_java.isSelected()) {
                m_superstacks.setSelected(false); m_superstacks.setEnabled(false);
                m_heap.setEnabled(false); m_heap.setSelected(false);
            } else {
                m_superstacks.setEnabled(true); m_heap.setEnabled(true);
            }
        } });

        // add an accessory panel representing extra fields
        JPanel extra = new JPanel(new GridLayout(0,2,2,2)) { };
        extra.setOpaque(false);
        extra.setBorder(BorderFactory.createTitledBorder(""));
        JLabel nameLbl = new JLabel("Agent Name"); extra.add(nameLbl); 
        extra.add(m_name);
        JLabel urlLbl = new JLabel("Broker URL"); extra.add(urlLbl); 
        extra.add(m_url);
        JLabel pwdLbl = new JLabel("Password"); extra.add(pwdLbl); 
        extra.add(m_password);
        JLabel ssLbl = new JLabel("Enable Superstacks"); extra.add(ssLbl); 
        extra.add(m_superstacks);
        JLabel heapLbl = new JLabel("Enable Heap Walking"); extra.add(heapLbl); 
        extra.add(m_heap);
        JLabel javaLbl = new JLabel("Use pure java if possible"); extra.add(javaLbl); 
        extra.add(m_java);
        if (!m_inConsole) {
            JLabel consoleLbl = new JLabel("Launch TraceKit"); extra.add(consoleLbl);
            extra.add(m_console);
        }
        setAccessory(extra);
        
        // filter out files with an extension other than {.jar,.exe,.bat,.cmd,.sh}
        setAcceptAllFileFilterUsed(false);
        setFileFilter(new FileFilter() {
            public boolean accept(File f) { 
                if (!valid()) return false; 
                if (f.isDirectory()) return true; 
                int extIdx = f.getName().lastIndexOf('.');
                // Files without an extension are accepted, since they may be executables.
                if (extIdx==-1) return true;
                String ext = f.getName().substring(extIdx).toLowerCase();
                if (".exe".equals(ext)||".bat".equals(ext)||".cmd".equals(ext)||".sh".equals(ext)) return true;
                if (".jar".equals(ext)) {
                    // A jar is listed only when its manifest names a Main-Class; unreadable jars
                    // are hidden.
                    try (JarFile jar = new JarFile(f.getAbsolutePath())) {
                        return jar.getManifest()!=null && jar.getManifest().getMainAttributes().getValue("Main-Class")!=null;
                    } catch (Exception e) { return false; }
                }
                return false;
            } 
            public String getDescription() { return "Java or .NET Executables (*.jar, *.exe, *.sh, *.bat, *.cmd)"; }
        });
        
        // set up a thread to set focus to the Name field
        (new Thread(IAgent.AGENT_GROUP, "Launcher") {
            public void run() {
                try { Thread.sleep(100); } catch (InterruptedException e) { /*ignore*/ }
                SwingUtilities.invokeLater(new Runnable() { public void run() { 
                    m_name.requestFocus();
                }});
            }
        }).start();
    }

    /**
     * Draws the background image scaled to the component's current size.
     */
    public void paintComponent(Graphics g) {
        g.drawImage(s_bg, 0, 0, getWidth(), getHeight(), this);
    }
    
    /**
     * This is the workhorse. Show the dialog and launch the selected
     * executable/jar with the agent configured from the field options
     * supplied.
     */
    public void showOpenDialog() {
        // The frame exists only to give the dialog an owner carrying the icon, and is disposed
        // right after.
        JFrame dummy = new JFrame();
        dummy.setIconImage(new ImageIcon(Launcher.class.getResource(RESURI+"lisa.png")).getImage());
        int result = showOpenDialog(dummy);
        dummy.dispose();
        if (result == JFileChooser.APPROVE_OPTION) {
            File target = getSelectedFile();
            String exe = target.getAbsolutePath();
            String[] cmd = { exe };
            if (exe.toLowerCase().endsWith(".jar"))
                cmd = new String[] { "java", "-jar", exe };
            String dll = "JavaBinder.dll";
            if (VersionUtils.isMac())
                dll = "libJavaBinder.jnilib";
            else if (VersionUtils.isUnix())
                dll = "libJavaBinder.so";
            // Pure-Java mode uses the agent jar with -javaagent. Otherwise the platform's native
            // library is used with -agentpath.
            String agentPath = FileUtils.getAgentDir() + File.separator + (m_java.isSelected()?"LisaAgent2.jar":dll);
            if (!(new File(agentPath).exists())) {
                JOptionPane.showMessageDialog(this, "File "+agentPath+" was not found", "Error", JOptionPane.ERROR_MESSAGE);
                if (m_inConsole) {
                    this.setVisible(false);
                    return;
                }
                System.exit(0);
            }
            String hook = "\"" + (m_java.isSelected()?"-javaagent":"-agentpath")+":{0}=name={1},url={2},heap={3},ex={4}\"";
            hook = MessageFormat.format(hook, agentPath, m_name.getText(), m_url.getText(), m_heap.isSelected(), m_superstacks.isSelected());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The JVM reads JAVA_TOOL_OPTIONS at startup, so the child loads the agent without
            // changing its command line. Only the child's environment is changed.
            pb.environment().put("JAVA_TOOL_OPTIONS", hook);
            try {
                pb.start();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Error launching application: "+e, "Error", JOptionPane.ERROR_MESSAGE);
                if (m_inConsole) {
                    this.setVisible(false);
                    return;
                }
                System.exit(0);
            }
            
            if (m_console.isSelected()) {
                try {
                    String brokerUrl = m_url.getText();
                    // If no broker answers at the URL, this process marks itself as the broker
                    // process and starts one.
                    if (!Bootstrap.checkForBroker(brokerUrl)) {
                        JMSConnectionConstants.setBrokerProcess();
                        Bootstrap.startBroker(brokerUrl, null);
                    }
                    if ((brokerUrl != null) && (brokerUrl.length() != 0)) {
                        JMSConnectionConstants.setBrokerConnection(brokerUrl);
                    }
                    // Turns on the global console rule before the console frame is created.
                    Rules.transaction_global_console.set(true);
                    
                    ConsoleFrame cf = new ConsoleFrame();
                    // Closing the console frame ends this JVM.
                    cf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    cf.pack();
                    cf.setVisible(true);
                    
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error launching console: "+e, "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                if (m_inConsole) {
                    this.setVisible(false);
                }else
                {
                    System.exit(0);
                }
            }
        } else {
            if (m_inConsole) {
                this.setVisible(false);
            }else
            {
                System.exit(0);
            }
        }
    }

    /**
     * On Windows, files show their native system icon, while directories keep the look-and-feel
     * icon.
     */
    public Icon getIcon(File f) {
        if (VersionUtils.isWindows() && !f.isDirectory())
            return s_fsv.getSystemIcon(f);
        return super.getIcon(f);
    }
    
    /**
     * The form is valid when the name is non-empty and the URL matches s_brokerUrl. The password
     * is not checked.
     */
    private boolean valid() {
        boolean valid = true;
        valid = m_name.getText().length() > 0;
        valid &= s_brokerUrl.matcher(m_url.getText()).matches();
        // A change in validity changes what the file filter accepts, so the list is rescanned only
        // on a change.
        if (m_valid != valid) rescanCurrentDirectory();
        m_valid = valid;
        return valid;
    }
    
    /**
     * Depth-first search for the first button labelled "Launch". Every JComponent visited before
     * it is made transparent so the background shows through, except viewports, which are made
     * opaque. Components after the match are left untouched.
     */
    private AbstractButton findLauncher(Component root) {
        // return the launch button; other containers passed on the way are made non-opaque
        if (root instanceof AbstractButton && LAUNCH.equals(((AbstractButton)root).getText()))
            return (AbstractButton)root;
        if (root instanceof Container) {
            if (root instanceof JComponent) {
                // hack for the file list viewport, otherwise its non-opaque
                if (root instanceof JViewport)
                    ((JViewport)root).setOpaque(true);
                else
                    ((JComponent)root).setOpaque(false);
            }
            Container croot = (Container)root;
            for (int i=0;i<croot.getComponentCount();i++) {
                Component child = croot.getComponent(i);
                AbstractButton launcher = findLauncher(child);
                if (launcher != null) 
                    return launcher;
            }
        }
        return null;
    }
}
